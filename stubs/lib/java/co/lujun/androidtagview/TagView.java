// Stand-in for the unserved AndroidTagView library: one tag, a rounded label in its colours.
package co.lujun.androidtagview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Draws one tag as a TextView on a rounded background, using colors[0] normally and colors[3]
 * while pressed.
 */
public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }

    /** colors is {background, border, text, selected background}. */
    public TagView(Context context, String text, int[] colors) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setText(text);
        setTextColor(colors[2]);
        setTextSize(14);
        setGravity(Gravity.CENTER);
        setPadding((int) (10 * density), (int) (4 * density), (int) (10 * density), (int) (4 * density));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(15 * density);
        background.setStroke(Math.max(1, (int) density), colors[1]);
        background.setColor(new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {colors[3], colors[0]}));
        setBackground(background);
    }
}
