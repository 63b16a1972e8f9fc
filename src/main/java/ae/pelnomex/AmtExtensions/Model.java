package ae.pelnomex.AmtExtensions;

/**
 * Base class of table rows kept in the ActiveAndroid database. AmtExt.toJson writes a nested
 * Model as JSON text, and view holders return the saved row as a Model.
 */
public abstract class Model {
}
