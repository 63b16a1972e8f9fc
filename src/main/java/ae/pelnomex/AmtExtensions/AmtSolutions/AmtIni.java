/*
 * Binds Android views to plain objects by reflection. initializeBindComponents scans a parent
 * object's AnnView fields and fills each empty one with the view whose id name matches in an
 * Activity, View or Dialog container. Given a DataContext, it then writes that object's value into
 * the view's text. bindComponents repeats only the text push on views already assigned, and
 * callbackBindingComponents goes the other way, parsing each view's text into the matching
 * DataContext field. Exceptions are caught per field, so one failing field does not stop the rest.
 */
package ae.pelnomex.AmtExtensions.AmtSolutions;

import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.AmtExtensions.util.Log;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AmtIni {

    /**
     * Goes through initializeBindComponents(container, container, null), so container's own
     * annotated fields receive views from its own layout and nothing is bound.
     */
    public static void initializeComponents(Object container) {
        initializeBindComponents(container, null);
    }

    /**
     * Lets another object, such as a holder, receive views found in container's layout; with no
     * DataContext, no text is set.
     */
    public static void initializeComponents(Object container, Object parent) {
        initializeBindComponents(container, parent, null);
    }

    public static void initializeBindComponents(Object container, Object DataContext) {
        initializeBindComponents(container, container, DataContext);
    }

    public static void initializeBindComponents(Object container, Object parent, Object DataContext) {
        if (container != null) {

            // Only fields declared directly on parent's class are scanned; fields inherited from
            // superclasses are skipped.
            Class<?> parentClass = parent.getClass();

            Field[] fields = parentClass.getDeclaredFields();
            for (Field f : fields) {
                AnnView ann = f.getAnnotation(AnnView.class);
                if (ann != null) {
                    String componentName = f.getName();
                    // An empty AnnView name falls back to the field name, so a field txtTitle
                    // looks up the id named txtTitle.
                    if (!ann.name().equals("")) componentName = ann.name();

                    try {
                        f.setAccessible(true);
                        Object obj = f.get(parent);

                        // A field that already holds a value is not looked up again, so a second
                        // call keeps the first views and only rebinds them.
                        if (obj == null) {
                            if (container instanceof Activity)
                                obj = ((Activity) container).findViewById(getResId(container, componentName));

                            else if (container instanceof View)
                                obj = ((View) container).findViewById(getResId(container, componentName));

                            else if (container instanceof Dialog)
                                obj = ((Dialog) container).findViewById(getResId(container, componentName));

                            // A view that is not found, or a container of another type, throws
                            // here; the catch logs it and moves to the next field, leaving this
                            // field null and unbound.
                            if (obj != null)
                                f.set(parent, obj);
                            else
                                throw new Exception(componentName + " was not found in the layout " + container);
                        }
                        if (DataContext != null)
                            setBinding(DataContext, ann, obj);
                    } catch (Exception e) {
                        Log.d("initializeBindComponents", e.getMessage());
                        e.getMessage();
                    }
                }
            }
        }
    }

    /**
     * Resolves an id resource by name in the container's package; getIdentifier gives 0 when no id
     * has that name, and any other container type also gives 0.
     */
    private static int getResId(Object parent, String name) {
        return (parent instanceof Activity) ? (((Activity) parent).getResources().getIdentifier(name, "id", ((Activity) parent).getPackageName()))
                : (parent instanceof View) ? (((View) parent).getResources().getIdentifier(name, "id", ((View) parent).getContext().getPackageName()))
                : (parent instanceof Dialog) ? (((Dialog) parent).getContext().getResources().getIdentifier(name, "id", ((Dialog) parent).getContext().getPackageName()))
                : 0;
    }


    /**
     * Pushes DataContext into views already held by parent's annotated fields; setBinding skips
     * fields that are still null, so the views must be injected first.
     */
    public static void bindComponents(Object parent, Object DataContext) {

        Class<?> parentClass = parent.getClass();

        Field[] fields = parentClass.getDeclaredFields();
        for (Field f : fields) {
            AnnView ann = f.getAnnotation(AnnView.class);
            if (ann != null) {
                try {
                    f.setAccessible(true);
                    Object obj = f.get(parent);
                    setBinding(DataContext, ann, obj);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }

    private static void setBinding(Object DataContext, AnnView ann, Object obj) {
        if (DataContext != null && obj != null) {
            try {
                AnnView.BindingProperties bProperty = ann.BindProperty();

                // A None binding on a text view defaults to Text; other view types left at None
                // are not bound.
                if (bProperty == AnnView.BindingProperties.None && (obj instanceof TextView || obj instanceof EditText))
                    bProperty = AnnView.BindingProperties.Text;

                switch (bProperty) {
                    case Text:
                        bindText(DataContext, obj, ann.Path());
                        break;

                    default:
                        break;
                }
            } catch (Exception exc) {
                exc.getMessage();
            }
        }
    }

    private static void bindText(Object DataContext, Object obj, String path) {
        try {
            if (AmtExt.isNotNullOrEmpty(path)) {
                Method setText = obj.getClass().getMethod("setText", CharSequence.class);
                Object bindingValue;
                // A path such as "getTitle()" calls the no-argument method getTitle, while "title"
                // reads the field title; either must be declared on DataContext's own class.
                if (path.contains("()")) {
                    Method pathMethod = DataContext.getClass().getDeclaredMethod(path.replace("()", "").trim());
                    bindingValue = pathMethod.invoke(DataContext);
                } else {
                    Field pathField = DataContext.getClass().getDeclaredField(path);
                    pathField.setAccessible(true);
                    bindingValue = pathField.get(DataContext);
                }
                // Non-String values go through String.valueOf, so an Integer 7 shows as "7"; a
                // null value clears the view to an empty string.
                if (bindingValue != null)
                    setText.invoke(obj, String.valueOf(bindingValue));
                else setText.invoke(obj, "");
            }
        } catch (Exception exc) {
            exc.getMessage();
        }
    }

    /**
     * Reverse direction: copies each annotated view's text back into the DataContext field named
     * by the AnnView path.
     */
    public static void callbackBindingComponents(Object parent, Object DataContext) {

        Class<?> parentClass = parent.getClass();

        Field[] fields = parentClass.getDeclaredFields();
        for (Field f : fields) {
            AnnView ann = f.getAnnotation(AnnView.class);
            if (ann != null) {
                try {
                    f.setAccessible(true);
                    Object obj = f.get(parent);
                    getBinding(DataContext, ann, obj);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }

    private static void getBinding(Object DataContext, AnnView ann, Object obj) {
        try {
            if (DataContext != null && ann.Path() != "") {
                AnnView.BindingProperties bindingProperty = ann.BindProperty();

                if (bindingProperty == AnnView.BindingProperties.None && (obj instanceof TextView || obj instanceof EditText))
                    bindingProperty = AnnView.BindingProperties.Text;

                switch (bindingProperty) {
                    case Text:
                        callbackBindText(DataContext, obj, ann.Path());
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {

        }
    }

    private static void callbackBindText(Object DataContext, Object obj, String path) {
        try {
            Method getText = obj.getClass().getMethod("getText");
            // The path is always taken as a field name here, so a method path such as "getTitle()"
            // finds no field and nothing is written.
            Field pathField = DataContext.getClass().getDeclaredField(path);
            pathField.setAccessible(true);
            String text = String.valueOf(getText.invoke(obj));
            if (AmtExt.isNotNullOrEmpty(text)) {
                pathField.set(DataContext, setCallbackBindingValue(text, pathField));
            } else {
                // When the check fails, the field is set to null; on a primitive field this set
                // throws and is swallowed, so the old value stays.
                pathField.set(DataContext, null);
            }
        } catch (Exception exc) {
            exc.getMessage();
        }
    }

    /**
     * Converts text to the field's declared type: "42" for an int field gives Integer 42, while
     * "4x" throws NumberFormatException, which reaches callbackBindText's catch so the field keeps
     * its value. Boolean parsing gives true only for "true", ignoring case.
     */
    @Nullable
    private static Object setCallbackBindingValue(String text, Field pathField) {
        Object value = text;
        Class<?> type = pathField.getType();

        if (type == String.class) {
            value = text;
        } else if (type.equals(Float.class) || type.equals(float.class)) {
            value = Float.parseFloat(text);
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            value = Double.parseDouble(text);
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            value = Integer.parseInt(text);
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            value = Boolean.parseBoolean(text);
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            value = Long.parseLong(text);
        } else if (type.equals(Date.class)) {
            // Z is quoted, so it is matched as a literal letter; the time is read as UTC, which
            // the Z stands for.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                value = format.parse(text);
            } catch (ParseException e) {
                e.printStackTrace();
                // Text not in that form yields null instead of an exception, so the Date field is
                // cleared.
                value = null;
            }
        } else {
            // Any other field type yields null.
            value = null;
        }

        return value;
    }
}
