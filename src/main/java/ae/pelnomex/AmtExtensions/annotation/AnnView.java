package ae.pelnomex.AmtExtensions.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that AmtIni fills with the view whose id is the field's name (or name() when
 * given), and optionally binds one property of that view to the DataContext member named by
 * Path().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AnnView {

    /**
     * View id name to look up instead of the field name; AmtIni tests it against the literal "".
     */
    String name() default "";

    /**
     * DataContext field, or no-argument method written as "name()", that supplies the bound value.
     */
    String Path() default "";

    BindingProperties BindProperty() default BindingProperties.None;

    enum BindingProperties {
        None,
        Text
    }
}
