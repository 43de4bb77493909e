package com.norvirio.intruder.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.norvirio.intruder.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows an asset file in the change-log layout. It uses the same line markers as ChangeLogDialog.
 * '$' has no meaning here and is written out as plain text.
 */
public class LegalDialog {
	
	private enum ListType { NONE, ORDERED, UNORDERED };

    /** The context used for fetching resources */
    private Context context;

    /** The list currently open in the generated HTML */
    private ListType listType = ListType.NONE;

    public LegalDialog(Context context) {
        this.context = context;
    }
    
    /**
     * fileName is relative to the assets folder and decoded as UTF-8. A missing asset is only
     * logged, and whatever was built so far is returned.
     */
    private String readAsset(String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
        	BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
            
            // Read lines while there are some to read
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Trimmed before classifying, so indented markers still count. A blank line gets
                // '\0' and is written out as an empty line.
                line = line.trim();
			    // Leading character is the most important one on each line
                char leadChar = (line.length() > 0) ? line.charAt(0) : '\0';
                
                // Text is inserted without HTML escaping, so '<' or '&' in the asset is read as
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

                    case '_': // sub-heading to a category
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
            // Without this, a file ending in list items would leave its list tags open.
            closeList(stringBuilder); // Close last list element if necessary
            reader.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return stringBuilder.toString();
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
     * Only OK records acceptance. Dismissing the dialog any other way stores nothing.
     */
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dialog_change_log, null);

        builder.setView(layout);
        
        TextView title = (TextView) layout.findViewById(R.id.tv_title);
        title.setText("Terms of use");
        
        WebView webView = (WebView) layout.findViewById(R.id.wv_main);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadDataWithBaseURL(null, readAsset("legal/NOTICE"), "text/html", "UTF-8", null);

        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Stores the flag in the analytics preferences file. putFlag writes at once, so
            	// discarding the new instance loses nothing.
            	new Analytics(context).putFlag("terms_of_use", true);
            	Log.d("Lumo", "tao click okay roi");
            }
        });

        AlertDialog alertDialog = builder.create();
        // Must come before show(); a window feature cannot be requested once content has been set.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return alertDialog;
    }


}
