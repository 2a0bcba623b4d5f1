/*
 * Subclasses FileProvider unchanged, giving the app its own provider class name.
 */
package andrew.arproductions.healthlog;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider{
}
