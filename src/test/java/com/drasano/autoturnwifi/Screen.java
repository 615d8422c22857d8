/*
 * Walks a view tree depth-first to find, click and type into views by their shown text or hint. A
 * view that is not VISIBLE hides its whole subtree from find. shows matches any substring. click
 * accepts only a clickable TextView whose text matches exactly, and fails the test with the label
 * when none does. type finds a field through a countdown kept in a one-element array, so the index
 * picks the n-th field with that hint in pre-order.
 */
package com.drasano.autoturnwifi;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** Finds, types into and clicks the screen's views by what they show, as a user would. */
final class Screen {
    private Screen() {
    }

    /** The first shown view whose text equals text, or whose text contains it when part is true. */
    static TextView find(View view, String text, boolean part) {
        return find(view, text, part, false);
    }

    private static TextView find(View view, String text, boolean part, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Buttons are TextViews, so a single search covers both labels and buttons; when clicking,
        // a matching text on a view that is not clickable is passed over.
        if (view instanceof TextView && (!clickable || view.isClickable())) {
            String shown = ((TextView) view).getText().toString();
            if (part ? shown.contains(text) : shown.equals(text)) return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, part, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(View root, String text) {
        return find(root, text, true) != null;
    }

    static void click(View root, String text) {
        TextView view = find(root, text, false, true);
        // The message is the label, so a failed click names the text that could not be found.
        assertNotNull(text, view);
        view.performClick();
    }

    /** Types into the index-th field whose hint is hint. */
    static void type(View view, String hint, int index, String text) {
        EditText field = field(view, hint, new int[] {index});
        assertNotNull(hint, field);
        field.setText(text);
    }

    /**
     * field does not check visibility. The one-element array keeps the countdown across recursive
     * calls: each match with a count above 0 only decrements it, and the match reached at 0 is
     * returned.
     */
    private static EditText field(View view, String hint, int[] left) {
        // String.valueOf turns a null hint into "null", so a field without a hint never throws and
        // matches only the hint "null".
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint())) && left[0]-- == 0) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint, left);
                if (found != null) return found;
            }
        }
        return null;
    }
}
