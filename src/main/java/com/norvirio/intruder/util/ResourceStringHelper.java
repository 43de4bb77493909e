package com.norvirio.intruder.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keys are string resources resolved on each call; all values come from one private preferences
 * file.
 */
public class ResourceStringHelper {
	
    private Context context;
    private SharedPreferences prefs; 
    public ResourceStringHelper(Context c) {
    	this.context = c;
    	
        this.prefs = context.getSharedPreferences("com.norvirio.intruder.prefs.default", Context.MODE_PRIVATE);
    }
    
    /**
     * Returns the stored boolean for the given key resource, or null if none is stored.
     * @param resource
     * @return
     */
    private Boolean getStoredBoolean(int resource) {
        String key = context.getString(resource);
        // contains() is checked first so an unset key can be told apart from a stored false.
        if (prefs.contains(key)) return prefs.getBoolean(key, false);
        else return null;
    }
    
    /**
     * Returns the stored integer, or the integer parsed from the default value resource if none is stored.
     * @return An integer value.
     */
    public Integer getIntPref(int resource, int defaultValueResource) {
    	// Use Integer class to determine if in fact the stored value is present
    	Integer result = getIntOrNull(resource);
    	
    	// If the result is null then we will use the default
    	if (result!=null) return result.intValue();
    	// The default resource must hold an integer string, or NumberFormatException propagates.
    	// This method never returns null.
    	return Integer.parseInt(context.getString(defaultValueResource));
    }

    /**
     * Returns a resource from the preferences by resource Id.
     * @param resource
     * @return
     */
    public String getStringPref(int resource) {
    	// Returns null when the key is unset.
    	return prefs.getString(context.getString(resource), null);
    }
    
    
    public String getString(int resource, String _default) {
    	return prefs.getString(context.getString(resource), _default);
    }
    
    /**
     * Returns the stored value parsed as an integer.
     * @return An integer value or null if one cannot be found or parsed.
     */
    public Integer getIntOrNull(int resource) {
    	Integer result = null;
    	// An unset key yields parseInt(null), which throws. A non-numeric string or a value stored
    	// under another type also ends here, and all of these give null.
    	try { result = Integer.parseInt(getStringPref(resource)); } catch (Exception e) { }
    	return result;
    }
    
    /**
     * Returns the boolean value of the specified preference key if one was set.
     * If no value has been set the default is read from the given boolean resource.
     * @param preference_key The R.string resource id of the preference key
     * @param default_key The R.bool resource id of the default value key
     * @return The preference value, or the default resource value if not set.
     */
    public boolean getBooleanPref(int preference_key, int default_key) {
    	// A key stored as a non-boolean type throws ClassCastException here.
    	Boolean bool = this.getStoredBoolean(preference_key);
    	
    	
    	return bool != null ? bool.booleanValue() : context.getResources().getBoolean(default_key);
    }

}
