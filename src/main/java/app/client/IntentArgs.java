/*
 * Turns an incoming intent's action and extras into a string argument array. buildArgs lowercases
 * the action and matches it case-insensitively against a fixed set of commands. The result of
 * validateAction always comes first, followed by the participant id and secret, categories or a
 * synevel id where the command takes them and the extras are present. getCategories supplies the
 * category lists, and validateAction throws on an empty action. Any exception inside buildArgs,
 * and any action it does not recognise, gives null.
 */
package app.client;

import android.content.Intent;

import app.util3.StringUtils2;
import callback.DbNames;

public class IntentArgs {

    /**
     * Throws a plain Exception for an empty action, which buildArgs turns into a null result;
     * otherwise returns DbNames.concat applied to "-" and the action.
     */
    public static String validateAction(String action) throws Exception {
        if (StringUtils2.isEmpty(action)) {
            throw new Exception();
        }
        return DbNames.concat("-", action);
    }

    /**
     * Reads sp_category first as a single string, then as a string array. A single value wins and
     * is wrapped in a one-element array, and null is returned when neither is present.
     * Bundle.getString returns null when the key holds an array, so an array extra reaches the
     * second branch.
     */
    public static String[] getCategories(Intent intent) {
        String oneCategory = intent.getExtras().getString("sp_category");
        String[] multipleCategories = intent.getExtras().getStringArray("sp_category");

        if (oneCategory != null) {
            return new String[]{oneCategory};
        } else if (multipleCategories != null) {
            return multipleCategories;
        } else {
            return null;
        }
    }

    /**
     * Builds the argument list for the action of the given intent; null if the action is not handled.
     */
    public static String[] buildArgs(Intent intent) {
        String[] result = null;
        try {
            if (intent != null) {
                String action = intent.getAction().toLowerCase();
                if (action != null) {
                    // Credentials are added only when the id extra is non-zero and the secret is
                    // present; getLong returns 0 for a missing id, so a missing id drops both.
                    if (action.equalsIgnoreCase("register")) {
                        Long participantId = intent.getExtras().getLong("sp_participantId");
                        String participantSecret = intent.getExtras().getString(
                            "sp_participantSecret");
                        if (participantId != 0 && participantSecret != null) {
                            result = new String[]{
                                validateAction(action), participantId.toString(), participantSecret};
                        } else {
                            result = new String[]{validateAction(action)};
                        }
                    } else if (action.equalsIgnoreCase("sync") || action.equalsIgnoreCase(
                        "syncsilent") || action.equalsIgnoreCase("start")
                        || action.equalsIgnoreCase("options") || action.equalsIgnoreCase(
                        "info")) {
                        result = new String[]{validateAction(action)};
                    } else if (action.equalsIgnoreCase("registersyncsilent")) {
                        Long participantId = intent.getExtras().getLong("sp_participantId");
                        String participantSecret = intent.getExtras().getString(
                            "sp_participantSecret");
                        if (participantId != 0 && participantSecret != null) {
                            result = new String[]{
                                validateAction(action), participantId.toString(), participantSecret};
                        } else {
                            result = new String[]{validateAction(action)};
                        }
                    } else if (action.equalsIgnoreCase("category")
                        || action.equalsIgnoreCase("categoryforce")) {
                        // Copies the categories after the validated action, shifted by one.
                        // Example: categories ["a", "b"] give [validated action, "a", "b"].
                        String[] categories = getCategories(intent);
                        if (categories != null) {
                            result = new String[categories.length + 1];
                            result[0] = validateAction(action);
                            int i = 1;
                            while (i < result.length) {
                                result[i] = categories[i - 1];
                                i++;
                            }
                        } else {
                            result = new String[]{validateAction(action)};
                        }
                    } else if (action.equalsIgnoreCase("registercategory")
                        || action.equalsIgnoreCase("registercategoryforce")) {
                        Long participantId = intent.getExtras().getLong("sp_participantId");
                        String participantSecret = intent.getExtras().getString(
                            "sp_participantSecret");
                        String[] categories = getCategories(intent);
                        // All three parts must be present; otherwise only the validated action is
                        // returned, even if some of them were supplied. Example: id 7, secret s
                        // and categories ["a"] give [validated action, "7", "s", "a"].
                        if (participantId != 0 && participantSecret != null && categories != null) {
                            result = new String[categories.length + 3];
                            result[0] = validateAction(action);
                            result[1] = participantId.toString();
                            result[2] = participantSecret;
                            for (int i = 3; i < result.length; i++) {
                                result[i] = categories[i - 3];
                            }
                        } else {
                            result = new String[]{validateAction(action)};
                        }
                    } else if (action.equalsIgnoreCase("execute")
                        || action.equalsIgnoreCase("executeforce")) {
                        // An id of 0, which is also the default when the extra is missing, counts
                        // as no synevel.
                        Integer synevelId = intent.getIntExtra("sp_synevelId", 0);
                        if (synevelId != 0) {
                            result = new String[]{validateAction(action), synevelId.toString()};
                        } else {
                            result = new String[]{validateAction(action)};
                        }
                    } else if (action.equalsIgnoreCase("registerexecute")
                        || action.equalsIgnoreCase("registerexecuteforce")) {
                        Long participantId = intent.getExtras().getLong("sp_participantId");
                        String participantSecret = intent.getExtras().getString(
                            "sp_participantSecret");
                        // getInt returns 0 when absent and autoboxing never yields null, so this
                        // branch adds the synevel id even when it is 0.
                        Integer synevelId = intent.getExtras().getInt("sp_synevelId");
                        if (participantId != 0 && participantSecret != null && synevelId != null) {
                            result = new String[]{validateAction(action), participantId.toString(),
                                participantSecret, synevelId.toString()};
                        } else {
                            result = new String[]{validateAction(action)};
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Null when the intent or its action is missing, when the action is none of the listed
        // commands, or when any step threw.
        return result;
    }
}
