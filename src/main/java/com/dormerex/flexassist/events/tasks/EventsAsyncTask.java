/*
 * Runs one event-database command off the UI thread per execution, chosen by the first TaskTypes
 * argument: insert an event, fetch all events grouped, count them, or delete them all. Before any
 * command runs, the table is trimmed by an event-count limit and by a one-month cutoff, so every
 * command sees the trimmed data. GetEventsData builds one EventGroup per group id, orders the
 * groups by ascending id and each group's events newest first. Both onPostExecute and onCancelled
 * end by calling AppDatabase.destroyInstance, so each task obtains the database anew in its
 * constructor.
 */
package com.dormerex.flexassist.events.tasks;

import android.app.Activity;

import com.dormerex.cyberlib.async.AbstractAsyncTask;
import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.flexassist.common.Constants;
import com.dormerex.flexassist.common.data.enums.TaskTypes;
import com.dormerex.flexassist.common.data.models.Event;
import com.dormerex.flexassist.common.data.models.EventGroup;
import com.dormerex.flexassist.common.data.room.AppDatabase;
import com.dormerex.flexassist.common.data.room.entities.EventEntity;
import com.dormerex.flexassist.common.data.tasks.TaskResult;
import com.dormerex.flexassist.events.tasks.results.GetEventsCountResult;
import com.dormerex.flexassist.events.tasks.results.GetEventsDataResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EventsAsyncTask extends AbstractAsyncTask<TaskTypes, TaskResult> {

	/**
	 * Obtained from the application context rather than from the activity passed in.
	 */
	private final AppDatabase db;
	/**
	 * Set only by the three-argument constructor; when null, AddEvent inserts an entity whose
	 * fields keep their default values.
	 */
	private Event eventToAdd;

	public EventsAsyncTask(
			Event eventToAdd,
			Activity activity,
			IASyncTaskCallback callback
	) {
		super(callback);
		this.db = AppDatabase.getAppDatabase(activity.getApplicationContext());
		this.eventToAdd = eventToAdd;
	}

	public EventsAsyncTask(
			Activity activity,
			IASyncTaskCallback callback
	) {
		super(callback);
		this.db = AppDatabase.getAppDatabase(activity.getApplicationContext());
	}

	@Override
	protected TaskResult doInBackground(TaskTypes... params) {

		// We will only perform one command per task call
		TaskTypes command = params[0];

		// The trim runs before every command, so the count and the fetched list never include
		// events the trim removes.
		if(!validateEventsInDb()) {
			return new TaskResult(false,"Unable to validate events db.");
		}

		switch (command) {
			case AddEvent:
				return executeAddEvent();
			case GetEventsData:
				return executeGetEventsData();
			case GetEventsCount:
				return executeGetEventsCount();
			case DeleteAllEvents:
				return executeDeleteAllEvents();
			default:
				return new TaskResult(false,"Invalid command.");
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		AppDatabase.destroyInstance();
	}

	@Override
	protected void onPostExecute(TaskResult taskResult) {
		super.onPostExecute(taskResult);
		AppDatabase.destroyInstance();
	}

	private TaskResult executeAddEvent() {
		//Insert event
		db.eventDao().insert(getEventEntity());
		return new TaskResult(true, "Successfully inserted event data.");
	}

	private GetEventsDataResult executeGetEventsData() {
		//Get event groups and data
		List<EventEntity> eventEntities = db.eventDao().getAll();
		// The capacity of 80 is only a starting size; the list grows past it as new group ids
		// appear.
		ArrayList<EventGroup> eventGroups = new ArrayList<>(80);

		//Each group id gets its own EventGroup in the ArrayList,
		//and every event is appended to the list of its group
		for(int i = 0, l = eventEntities.size(); i < l; i++) {
			Event currentEvent =  new Event(eventEntities.get(i));
			if(eventGroups.size() == 0) {
				eventGroups.add(getNewEventGroup(currentEvent));
			} else if (eventGroups.size() > 0){

				boolean groupExists = false;
				for(int j = 0, m = eventGroups.size(); j < m; j++) {
					if(currentEvent.getGroupId() == eventGroups.get(j).getGroupId()) {
						eventGroups.get(j).addEvent(currentEvent);
						groupExists = true;
						break;
					}
				}

				if(!groupExists) {
					eventGroups.add(getNewEventGroup(currentEvent));
				}
			}
		}

		// An empty table skips sorting and returns a successful result with an empty list.
		if(eventGroups.size() > 0) {
			eventGroups = sortEventGroupList(eventGroups);
		}

		return new GetEventsDataResult(true,"Retrieved events.", eventGroups);
	}

	private GetEventsCountResult executeGetEventsCount() {
		return new GetEventsCountResult(true, "Success!", db.eventDao().count());
	}

	private TaskResult executeDeleteAllEvents() {
		db.eventDao().deleteAll();
		return new TaskResult(true,"Success!");
	}

	//Always returns true
	private boolean validateEventsInDb() {
		//Trims the events db by a limit of 1000 events and
		//by a cutoff date of one month ago
		Calendar calendar = Calendar.getInstance();
		// Calendar.add clamps the day, so running on March 31 gives a cutoff of the last day of
		// February at the same time of day.
		calendar.add(Calendar.MONTH, -1);
		Date monthBefore = calendar.getTime();
		db.eventDao().validateEvents(Constants.MAX_EVENT_COUNT);
		db.eventDao().validateEvents(monthBefore);
		return true;
	}

	private EventGroup getNewEventGroup(Event event) {
		// The new group's list starts with the event that caused the group to be created, and
		// later events with the same id are appended to it.
		ArrayList<Event> eventList = new ArrayList<>(250);
		eventList.add(event);
		// The display name is derived from the id, so group id 7 is labelled "Group 7".
		return new EventGroup(event.getGroupId(), "Group " + event.getGroupId(), eventList);
	}

	private ArrayList<EventGroup> sortEventGroupList(ArrayList<EventGroup> eventGroups) {
		//Sort by group id, ascending
		Collections.sort(eventGroups, (item1, item2) -> item1.getGroupId() > item2.getGroupId() ? 1 : -1);

		//Now sort the events of each group, newest first
		for(int i = 0; i < eventGroups.size(); i++) {
			// Orders by descending timeInMs, so an event at 5000 ms comes before one at 2000 ms,
			// and equal times compare as 0. The sort acts on the list that getItems returns.
			Comparator<Event> comparator = (Event e1, Event e2) -> (e1.getTimeInMs() < e2.getTimeInMs() ? 1
					: (e1.getTimeInMs() > e2.getTimeInMs() ? -1 : 0));
			Collections.sort(eventGroups.get(i).getItems(), comparator);
		}
		return eventGroups;
	}

	/**
	 * Copies each field of eventToAdd one by one; any field not listed here is left at its default
	 * in the stored row.
	 */
	private EventEntity getEventEntity() {
		EventEntity eventEntity = new EventEntity();
		if(eventToAdd != null) {
			eventEntity.dateTime = eventToAdd.getDateTime();
			eventEntity.groupId = eventToAdd.getGroupId();
			eventEntity.title = eventToAdd.getTitle();
			eventEntity.isSimulated = eventToAdd.getIsSimulated();
			eventEntity.type = eventToAdd.getType();
			eventEntity.category = eventToAdd.getCategory();
			eventEntity.details = eventToAdd.getDetails();
			eventEntity.configId = eventToAdd.getConfigId();
			eventEntity.cyberKeySerial = eventToAdd.getCyberKeySerial();
			eventEntity.personId = eventToAdd.getPersonId();
			eventEntity.portIndex = eventToAdd.getPortIndex();
		}
		return eventEntity;
	}

}
