/*
 * Echoes one string from JavaScript back to it: execute routes the "coolMethod" action to
 * coolMethod, which answers success with that string, or error when it is empty.
 */
package cordova.plugin.fenteno.google;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FentenoGoogle extends CordovaPlugin {
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("coolMethod")) {
      // Throws JSONException when args has no first element.
      String message = args.getString(0);
      this.coolMethod(message, callbackContext);
      return true;
    }
    // Any other action name is reported to Cordova as not handled.
    return false;
  }

  private void coolMethod(String message, CallbackContext callbackContext) {
    if (message != null && message.length() > 0) {
      callbackContext.success(message);
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }
}
