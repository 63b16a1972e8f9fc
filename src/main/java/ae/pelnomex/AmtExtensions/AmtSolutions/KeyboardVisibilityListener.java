/*
 * Single-method callback interface that receives a boolean visibility flag.
 */
package ae.pelnomex.AmtExtensions.AmtSolutions;

public interface KeyboardVisibilityListener {
        public void onKeyboardVisibilityChanged(boolean visible);
    }
