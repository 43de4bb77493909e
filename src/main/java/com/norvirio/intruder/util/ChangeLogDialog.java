package com.norvirio.intruder.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.norvirio.intruder.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Builds a dialog showing the changelog, either the entries up to the last seen version or the
 * full changelog.
 * <p>
 * In order to provide pretty output, we have a very small number of formatting characters that can start a
 * line in the changelog resource: <ul>
 * <li><b>!</b> - Free text</li>
 * <li><b>#</b> - item in numbered list</li>
 * <li><b>*</b> - bulleted list item</li>
 * <li><b>$</b> - version header. Unless the full log is requested, lines from the header of the last seen
 * version up to an END_OF_CHANGE_LOG header are skipped.</li>
 * <li><b>%</b> - Section title</li>
 * <li><b>_</b> - Sub-category title inside a section</li>
 * <li>anything else - interpreted as free text.</li>
 * </ul>
 * </p> 
 * All of these are newline-terminated.
 */
public class ChangeLogDialog {

	/**
	 * Which HTML list is open in the output; at most one is open at a time.
	 */
	private enum ListType { NONE, ORDERED, UNORDERED };

	/**
	 * Called after OK is pressed, once the version has been saved.
	 */
	public interface ChangelogListener {
		
		void onAcknowledged();
		
	}

    /** The context used for fetching resources */
    private final Context context;

    /** The SharedPreferences to use for persisting changelog state */
    private final SharedPreferences prefs;

    /** The change log version that was previously seen, or the empty string */
    private String lastSeenVersion;

    /** The current version name of this application */
    private String currentVersion;

    /** The list currently open in the generated HTML */
    private ListType listType = ListType.NONE;
    
    private ChangelogListener listener = null;


    /**
     * Construct a change log dialog that stores the last seen version in the changelog preferences file.
     *
     * @param context The context to use for layout inflation.
     */
    public ChangeLogDialog(Context context) {
        // The file and key names are fixed. Changing either makes every install look like a first
        // run.
        this(context, context.getSharedPreferences("com.norvirio.intruder.changelog", Context.MODE_PRIVATE));
    }

    /**
     * On the first run the current version is stored as the last seen one.
     * @param context
     * @param prefs
     */
    private ChangeLogDialog(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        // The empty default marks that no version was ever saved; isFirstRun depends on it.
        this.lastSeenVersion = prefs.getString("com.norvirio.intruder.changelog.key", "");
        // Compared verbatim with the '$' headers in the changelog resource, so a header must match
        // this text exactly to start skipping.
        this.currentVersion = "3.1.0";

        // On first run the current version counts as seen. The delta view then skips everything
        // from this version's header onward.
        if (isFirstRun()) {
        	saveVersion();
            lastSeenVersion = currentVersion;
        }
        
    }

    /**
     * If the ListType is different from the current ListType, then a change has occurred. Close the last list
     * regardless of what type it is.
     * @param type The type of list to open
     * @param stringBuilder The StringBuilder to which the HTML code will be appended
     */
    private void openList(ListType type, StringBuilder stringBuilder) {
        // A different kind closes the open list first. The same kind keeps appending to the open
        // list. Passing NONE only closes.
        if (listType != type) {
            closeList(stringBuilder);
            if (type == ListType.ORDERED) {
                stringBuilder.append("<div class='list'><ol>\n");
            } else if (type == ListType.UNORDERED) {
                stringBuilder.append("<div class='list'><ul>\n");
            }
            listType = type;
        }
    }

    /**
     * If Lasttype is different from NONE then we need to close the list that was previously open. If it is NONE
     * then we are not in a lsit and we don't really need to do anything.
     *
     * @param stringBuilder The StringBuilder to which the HTML will be appended.
     */
    private void closeList(StringBuilder stringBuilder) {
        if (listType == ListType.ORDERED) {
            stringBuilder.append("</ol></div>\n");
        } else if (listType == ListType.UNORDERED) {
            stringBuilder.append("</ul></div>\n");
        }
        // Reset even when nothing was open, so a second call appends nothing.
        listType = ListType.NONE;
    }

    /**
     * Reads through the change log and converts it to a HTML stream which shows either
     * <ul>
     * <li>The latest version's changes since the last version used</li>
     * <li>The full change log if <i>full</i> is true.</li>
     * </ul>
     *
     * Please refer to the class JavaDoc for details on the file format and accepted control characters.
     *
     * @param full Whether to show the full change log or just the last delta
     * @return A String containing html to be placed inside the body tag.
     */
    private String buildHtml(boolean full) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
        	// No charset is given, so the platform default decodes the resource.
        	InputStream raw=context.getResources().openRawResource(R.raw.changelog);
        	BufferedReader reader = new BufferedReader(new InputStreamReader(raw));
            // While true, every line except a '$' header is skipped.
            boolean skipping = false;
            
            // Read lines while there are some to read
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Trimmed before classifying, so indented markers still count. A blank line gets
                // '\0' and is written out as an empty line.
                line = line.trim();
			    // Leading character is the most important one on each line
                char leadChar = (line.length() > 0) ? line.charAt(0) : '\0';
                // Example: with lastSeenVersion "3.0.0" and headers "$3.1.0", "$3.0.0",
                // "$END_OF_CHANGE_LOG" in that order, only the lines under 3.1.0 appear. Lines
                // after the end marker appear again.
                if (leadChar == '$') {
                    // Ending last text block
                    closeList(stringBuilder);

                    String version = line.substring(1).trim();

                    if (!full) {
                        // Skip entries from the last seen version up to the end marker
                        if (lastSeenVersion.equals(version)) {
                        	// The matching header starts skipping; the skip ends only at the
                        	// END_OF_CHANGE_LOG header.
                        	skipping = true;
                            continue;
                        } else if (version.equals("END_OF_CHANGE_LOG")) {
                        	skipping = false;
                        }
                    }
                    
                    // Headers never reach the output in either mode; they only drive skipping. In
                    // full mode nothing is skipped.
                    continue;
                }

                if (skipping) {
                	continue;
                }
                
                // Text is inserted without HTML escaping, so '<' or '&' in the resource is read as
                // markup.
                switch (leadChar) {
                    case '!': // Free text, wrap in <div>
                        closeList(stringBuilder);
                        stringBuilder.append("<div class='freetext'>" + line.substring(1).trim() + "</div>\n");
                        break;
                        
                    case '%': // Section title
                    	closeList(stringBuilder);
                    	stringBuilder.append("<div class='title'>" + line.substring(1).trim() + "</div>\n");
                        break;

                    case '_': // sub-heading to a category of changes
                    	closeList(stringBuilder);
                    	stringBuilder.append("<div class='subtitle'>" + line.substring(1).trim() + "</div>\n");
                    	break;


                    case '#': // List items. Convert to Html numbered list.
                        // Ensure we are in an ordered list if consecutive list elements
                        openList(ListType.ORDERED, stringBuilder);
                        stringBuilder.append("<li>" + line.substring(1).trim() + "</li>\n");
                        break;

                    case '*': // List items. Convert to Html bulleted list.
                        // Ensure we are in a bulleted list if consecutive list elements
                        openList(ListType.UNORDERED, stringBuilder);
                        stringBuilder.append("<li>" + line.substring(1).trim() + "</li>\n");
                        break;

                    default: // Default action is to plunk out the line as-is
                        closeList(stringBuilder);
                        stringBuilder.append(line + "\n");
                        break;
                }
            }
            // Without this, a log ending in list items would leave its list tags open.
            closeList(stringBuilder); // Close last list element if necessary
            reader.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Creates and returns the change log dialog which has been setup for the layout.
     * @param full Whether or not we should show a full change log
     * @return The AlertDialog which can be show()-n immediately.
     */
    public Dialog createDialog(boolean full) {
        // The version is saved only when OK is pressed. Dismissing the dialog any other way leaves
        // it unsaved, so the same delta shows next time.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dialog_change_log, null);

        builder.setView(layout);
        
        TextView title = (TextView) layout.findViewById(R.id.tv_title);
        title.setText(R.string.dialog_title_change_log);
        
        WebView webView = (WebView) layout.findViewById(R.id.wv_main);
        webView.setBackgroundColor(context.getResources().getColor(R.color.custom_dialog_background));
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadDataWithBaseURL(null, buildHtml(full), "text/html", "UTF-8", null);

        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveVersion();
                if (listener != null) listener.onAcknowledged();
            }
        });

        AlertDialog alertDialog = builder.create();
        // Must come before show(); a window feature cannot be requested once content has been set.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return alertDialog;
    }

    /**
     * Indicates if this is a first time run rather than a first time for this versionName.
     * @return true if this is the first time the App has ever run, false otherwise
     */
    public boolean isFirstRun() {
        // Only the empty default counts; once any version is saved this stays false.
        return "".equals(lastSeenVersion);
    }

    /**
     * Show the change log.
     * @param full {@code true} to force a dialog containing the complete change log, {@code false} to only show what has changed
     * since the last run after an upgrade
     */
    public void showChangeLog(boolean full) {
    	this.createDialog(full).show();
    }

    /**
     * Caches the version number to persistent storage
     * @return {@code true} if the changes were successfully saved, {@code false} otherwise.
     */
    public boolean saveVersion() {
    	// Uses commit(), so it writes on the calling thread and reports success. The constructor
    	// calls it during first run.
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("com.norvirio.intruder.changelog.key", currentVersion);
    	return editor.commit();
    }

}
