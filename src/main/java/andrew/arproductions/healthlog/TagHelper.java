/*
 * Maps the five tag-type keys, 0 to 4, to a localized label and to the names of their types table
 * and logs table, and maps a types table name back to its key. Only the pain key has an edit view
 * here. The table-name methods and getTagKeyfromDbTypeName mirror each other, so a key turned into
 * a types table name and back gives the same key. TagListProvider depends on this pairing to find
 * the logs table that belongs to a types table.
 */
package andrew.arproductions.healthlog;

import android.content.Context;
import android.view.View;

public class TagHelper {
	/**
	 * The keys double as loop bounds: TagListProvider iterates from KEY_CATEGORY to
	 * KEY_MEDICATION, so the values must stay consecutive.
	 */
	public static final int KEY_CATEGORY = 0;
	public static final int KEY_PAIN = 1;
	public static final int KEY_LOCATION = 2;
	public static final int KEY_TRIGGER = 3;
	public static final int KEY_MEDICATION = 4;

	// generic helper to access the generic TagTypes EditText Views. 
	public static View getTagView(int tagTypeKey, View inflaterView) {
		// Only KEY_PAIN resolves to a view; every other key returns null, so callers must check
		// the result.
		View target = null;

		switch (tagTypeKey) {
		case KEY_PAIN:
			target = inflaterView.findViewById(R.id.editText_pain);
			break;
		}

		return target;
	}

	// Return prefix for labels, based on tag type.
	public static String getTagLabel(int tagTypeKey, Context context) {
		String baseLabel;
        // Unknown keys fall back to the pain label rather than failing.
        switch (tagTypeKey) {
            case KEY_CATEGORY:
                baseLabel = context.getResources().getString(R.string.category);
                break;
            case KEY_PAIN:
                baseLabel = context.getResources().getString(R.string.pain);
                break;
            case KEY_LOCATION:
                baseLabel = context.getResources().getString(R.string.location);
                break;
            case KEY_TRIGGER:
                baseLabel = context.getResources().getString(R.string.trigger);
                break;
            case KEY_MEDICATION:
                baseLabel = context.getResources().getString(R.string.medication);
                break;
            default:
                baseLabel = context.getResources().getString(R.string.pain);
                break;
        }

        return baseLabel;
	}
	
	// helper to access a tag type's label table. 
	public static String getTagLabelTableName(int tagIndex) {
		// Starts as "painTypes", so any key outside 0 to 4 gets the pain table; for example, key 9
		// returns "painTypes".
		String target = "painTypes";

		switch (tagIndex) {
		case KEY_CATEGORY:
			target = "categoryTypes";
			break;
		case KEY_PAIN:
			target = "painTypes";
			break;
		case KEY_LOCATION:
			target = "locationTypes";
			break;
		case KEY_TRIGGER:
			target = "triggerTypes";
			break;
		case KEY_MEDICATION:
			target = "medicationTypes";
			break;
		}

		return target;
	}
	
	public static String getTagLogTableName(int tagIndex) {
		// Same fallback as the types table: keys outside 0 to 4 get "painLogs".
		String target = "painLogs";

		switch (tagIndex) {
		case KEY_CATEGORY:
			target = "categoryLogs";
			break;
		case KEY_PAIN:
			target = "painLogs";
			break;
		case KEY_LOCATION:
			target = "locationLogs";
			break;
		case KEY_TRIGGER:
			target = "triggerLogs";
			break;
		case KEY_MEDICATION:
			target = "medicationLogs";
			break;
		}

		return target;
	}
	
	public static int getTagKeyfromDbTypeName(String name) {
		// Unknown names fall through to KEY_CATEGORY, and that includes log table names such as
		// "painLogs". The name must not be null, since equals is called on it.
		int tagKey = KEY_CATEGORY;

		if (name.equals("painTypes")) {
			tagKey = KEY_PAIN;
		} else if (name.equals("locationTypes")) {
			tagKey = KEY_LOCATION;
		} else if (name.equals("triggerTypes")) {
			tagKey = KEY_TRIGGER;
		} else if (name.equals("medicationTypes")) {
			tagKey = KEY_MEDICATION;
		} else if (name.equals("categoryTypes")) {
			tagKey = KEY_CATEGORY;
		}

		return tagKey;
	}
}
