package andrew.arproductions.healthlog;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that holds one of the tag type keys of TagHelper.
 */
@IntDef({TagHelper.KEY_CATEGORY, TagHelper.KEY_PAIN, TagHelper.KEY_LOCATION, TagHelper.KEY_TRIGGER, TagHelper.KEY_MEDICATION})
@Retention(RetentionPolicy.SOURCE)
public @interface TagKey {
}
