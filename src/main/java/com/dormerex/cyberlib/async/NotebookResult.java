/*
 * Turns a notebook service response into typed data. parseResult decodes the UTF-8 JSON body and
 * either records a server error or fills the permission flags, the name, a list of Notebook notes
 * and a list of NotebookCat categories. The "notes" and "categories" members are strings that
 * themselves hold JSON arrays, so each is parsed a second time. Failures are stored through the
 * inherited setError instead of thrown, so callers check hasError before reading the lists.
 */
package com.dormerex.cyberlib.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dormerex.cyberlib.common.Constants;
import com.dormerex.cyberlib.models.Notebook;
import com.dormerex.cyberlib.models.NotebookCat;
import com.dormerex.cyberlib.models.NotebookParams;
import com.dormerex.cyberlib.notebook.NotebookActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class NotebookResult extends WebResult {
	private String name = "";
	/**
	 * Image kept as Base64 text; setImage fills it and getImage decodes it back to bytes.
	 */
	private String encodedImgStr;
	private boolean allowNotebook;
	private boolean isLoginRequired;
	private boolean allowEdit;
	private boolean allowDelete;
	private boolean viewGPS;
	private ArrayList<Notebook> notebooks;
	private ArrayList<NotebookCat> categories;
	private TaskActionTypes type;

	/**
	 * Both constructors set the same false defaults, so a response that omits a flag leaves that
	 * permission off.
	 */
	public NotebookResult(NotebookParams params) {
		this.type = params.getType();
		encodedImgStr = "";
		allowNotebook = false;
		isLoginRequired = false;
		allowEdit = false;
		allowDelete = false;
		viewGPS = false;
	}

	public NotebookResult(TaskActionTypes taskType) {
		this.type = taskType;
		encodedImgStr = "";
		allowNotebook = false;
		isLoginRequired = false;
		allowEdit = false;
		allowDelete = false;
		viewGPS = false;
	}

	@Override
	public void parseResult(byte[] bytes) {
		try {
			// Fresh lists on each call, so a second parse replaces the first; if parsing fails
			// part way, notes already added stay in the list.
			notebooks = new ArrayList<Notebook>();
			categories = new ArrayList<NotebookCat>();
			String json = new String(bytes, StandardCharsets.UTF_8);

			// An empty body gives a null object from Gson; the has call below then throws a
			// NullPointerException, which the catch at the end turns into a parse error.
			JsonObject jobject = new Gson().fromJson(json, JsonObject.class);

			// Make sure the response isn't an error message
			if (jobject.has("error") && jobject.has("code")) {
				// Both keys are needed; a body with only one of them is read as a normal response.
				// For example, code 403 gives the title Action Failed (403).
				setError(new Error("Action Failed (" + jobject.get("code").getAsString() + ")", jobject.get("error").getAsString()));
			} else {
				if (jobject.has("allowNotebook")) {
					allowNotebook = jobject.get("allowNotebook").getAsBoolean();
				}

				if (jobject.has("isLoginRequired")) {
					isLoginRequired = jobject.get("isLoginRequired").getAsBoolean();
				}

				if (jobject.has("allowEdit")) {
					allowEdit = jobject.get("allowEdit").getAsBoolean();
				}

				if (jobject.has("allowDelete")) {
					allowDelete = jobject.get("allowDelete").getAsBoolean();
				}

				if (jobject.has("viewGPS")) {
					viewGPS = jobject.get("viewGPS").getAsBoolean();
				}

				if (jobject.has("name")) {
					setName(jobject.get("name").getAsString());
				}

				if (jobject.has("notes")) {
					// The value is a string holding a JSON array, so it is parsed again into a
					// JsonArray.
					JsonArray notes = new Gson().fromJson(jobject.get("notes").getAsString(), JsonArray.class);
					for (int i = 0; i < notes.size(); ++i) {
						JsonObject note = notes.get(i).getAsJsonObject();
						Notebook nb = new Notebook();
						// Each field read without a has check must be present; a missing key makes
						// get return null, and the NullPointerException ends the whole parse as a
						// failure.
						nb.setId(note.get("id").getAsInt());
						nb.setItemId(note.get("itemId").getAsInt());
						nb.setPersonId(note.get("personId").getAsInt());
						nb.setPersonName(note.get("personName").getAsString());
						nb.setNote(note.get("note").getAsString());
						nb.setHasPicture(note.get("hasPicture").getAsBoolean());
						// Coordinates are optional; when a key is absent the matching setter is
						// not called.
						if(note.has("latitude"))
							nb.setLatitude(note.get("latitude").getAsDouble());
						if(note.has("longitude"))
							nb.setLongitude(note.get("longitude").getAsDouble());
						nb.setCreated(note.get("created").getAsString());
						nb.setModified(note.get("modified").getAsString());

						int catId = note.get("categoryId").getAsInt();

						// Notes with category id 0 take the fixed None name and colours from
						// Constants, so the server need not send categoryName or the colour keys
						// for them.
						if(catId == Constants.CATEGORY_NONE_ID) {
							nb.setCategoryId(catId);
							nb.setCategoryName(Constants.CATEGORY_NONE_TEXT);
							nb.setCategoryBgColor(Constants.CATEGORY_NONE_BG_COLOR);
							nb.setCategoryTextColor(Constants.CATEGORY_NONE_TEXT_COLOR);
						}
						else {
							nb.setCategoryId(catId);
							nb.setCategoryName(note.get("categoryName").getAsString());
							nb.setCategoryBgColor(note.get("categoryBgColor").getAsString());
							nb.setCategoryTextColor(note.get("categoryTextColor").getAsString());
						}

						notebooks.add(nb);
					}
				}

				if (jobject.has("categories")) {
					JsonArray cats = new Gson().fromJson(jobject.get("categories").getAsString(), JsonArray.class);
					for (int i = 0; i < cats.size(); i++) {
						JsonObject cat = cats.get(i).getAsJsonObject();
						int id = cat.get("id").getAsInt();
						// Id 0 is replaced by the shared None category from NotebookActivity
						// instead of reading name and colours, so those keys may be absent for it.
						if(id == Constants.CATEGORY_NONE_ID) {
							categories.add(NotebookActivity.getNoneCategory());
						}
						else {
							NotebookCat nbc = new NotebookCat();
							nbc.setId(id);
							nbc.setName(cat.get("name").getAsString());
							nbc.setBgColor(cat.get("bgColor").getAsString());
							nbc.setTextColor(cat.get("textColor").getAsString());
							categories.add(nbc);
						}
					}
				}
			}
		}
		catch(JsonParseException | NullPointerException e) {
			setError(new Error("Failed to Parse Server Response", e.getMessage()));
		}
	}

	public ArrayList<Notebook> getNotebooks() {
		return notebooks;
	}
	public void setNotebooks(ArrayList<Notebook> notebooks) {
		this.notebooks = notebooks;
	}
	public ArrayList<NotebookCat> getCategories() {
		return categories;
	}
	public void setCategories(ArrayList<NotebookCat> categories) {
		this.categories = categories;
	}
	public boolean allowNotebook() {
		return allowNotebook;
	}
	public void setAllowNotebook(boolean allowNotebook) {
		this.allowNotebook = allowNotebook;
	}
	public boolean isLoginRequired() {
		return isLoginRequired;
	}
	public void setIsLoginRequired(boolean loginRequired) {
		this.isLoginRequired = loginRequired;
	}
	public boolean allowEdit() {
		return allowEdit;
	}
	public void setAllowEdit(boolean allowEdit) {
		this.allowEdit = allowEdit;
	}
	public boolean allowDelete() {
		return allowDelete;
	}
	public void setAllowDelete(boolean allowDelete) {
		this.allowDelete = allowDelete;
	}
	public boolean getViewGPS() {
		return viewGPS;
	}
	public void setViewGPS(boolean viewGPS) {
		this.viewGPS = viewGPS;
	}
	public TaskActionTypes getType() {
		return type;
	}
	public void setType(TaskActionTypes type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getImage() {
		// Decodes the Base64 text stored by setImage; BitmapFactory returns null when the bytes
		// are not a decodable image.
		byte[] decoded = Base64.decode(encodedImgStr, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
	}

	public void setImage(byte[] img) {
		encodedImgStr = Base64.encodeToString(img, Base64.DEFAULT);
	}
}
