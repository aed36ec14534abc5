/*
 * Saves and loads single values in Android SharedPreferences, one key per value, where the tag
 * argument is the key. Every method opens the app's default preferences when preferencesId is
 * null, and otherwise a named preferences file opened with MODE_MULTI_PROCESS. Objects and lists
 * are stored as Gson JSON strings, and string arrays are joined with a separator. Every write
 * commits with apply, so the change shows up in memory at once while the disk write happens in the
 * background. Reads of a missing tag return null for objects, lists, strings and arrays, and fixed
 * defaults for numbers and booleans.
 */
package com.alvirix.drivelog.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SharedPreference {

    /**
     * Holds the same separator text as the report database uses for pictures, so joined arrays
     * have the same format in both places.
     */
    private static String strSeparator = "__,__";

    public static void storeObject( Context context, Object object, String tag, String preferencesId ) {
        SharedPreferences prefs;

        // This null check for choosing the preferences file is repeated in every method, so the
        // same preferencesId must be passed to the store and restore calls for one tag.
        if(preferencesId == null ) {
            prefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            prefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        // Gson writes a null object as the JSON text "null", and reading that back gives null.
        String json = gson.toJson( object );
        prefsEditor.putString( tag, json );
        prefsEditor.apply();
    }

    /**
     * Because a raw Class is passed, Gson cannot see the type parameters of a generic class. For
     * collections, use restoreArrayList or restoreList, which take a TypeToken.
     */
    public static Object restoreObject( Context context, Class objectType, String tag, String preferencesId ) {
        SharedPreferences prefs;

        if(preferencesId == null ) {
            prefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            prefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        Gson gson = new Gson();
        String json = prefs.getString( tag, null );
        // The result is an Object that the caller casts to the requested type.
        return json != null ? gson.fromJson( json, objectType ) : null;
    }

    public static void storeArrayList(Context context, ArrayList<?> arrayList, String tag, String preferencesId ) {
        SharedPreferences prefs;

        if(preferencesId == null ) {
            prefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            prefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson( arrayList );
        prefsEditor.putString( tag, json );
        prefsEditor.apply();
    }

    /**
     * The TypeToken gives Gson the full generic type, for example new
     * TypeToken<ArrayList<String>>(){}, so the elements come back as that type rather than as
     * generic maps. The result is assigned to ArrayList<?> without a check.
     */
    public static ArrayList<?> restoreArrayList( Context context, TypeToken typeToken, String tag, String preferencesId ) {
        ArrayList<?> output = null;
        SharedPreferences mPrefs;

        if(preferencesId == null ) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            mPrefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        Gson gson = new Gson();
        String json = mPrefs.getString( tag, null );
        if( json != null ) {
            output = gson.fromJson( json, typeToken.getType() );
        }

        return output;
    }

    public static void storeList(Context context, List<?> list, String tag, String preferencesId ) {
        SharedPreferences prefs;

        if(preferencesId == null ) {
            prefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            prefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson( list );
        prefsEditor.putString( tag, json );
        prefsEditor.apply();
    }

    /**
     * Works the same way as restoreArrayList, but with a List result type.
     */
    public static List<?> restoreList( Context context, TypeToken typeToken, String tag, String preferencesId ) {
        List<?> output = null;
        SharedPreferences mPrefs;

        if(preferencesId == null ) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            mPrefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        Gson gson = new Gson();
        String json = mPrefs.getString( tag, null );
        if( json != null ) {
            output = gson.fromJson( json, typeToken.getType() );
        }

        return output;
    }

    public static void storeString(Context context, String string, String tag, String preferencesId ) {
        SharedPreferences prefs;

        if(preferencesId == null ) {
            prefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            prefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString( tag, string );
        prefsEditor.apply();
    }

    public static String restoreString( Context context, String tag, String preferencesId ) {
        SharedPreferences mPrefs;

        if(preferencesId == null ) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            mPrefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        // Returns null, not an empty string, when the tag has never been stored or has been
        // cleared.
        return mPrefs.getString( tag, null );
    }

    public static void storeStringArray(Context context, String[] string, String tag, String preferencesId ) {
        SharedPreferences prefs;

        if(preferencesId == null ) {
            prefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            prefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The array is read for its length, so it must not be null.
        prefsEditor.putString( tag, convertArrayToString( string ) );
        prefsEditor.apply();
    }

    public static String[] restoreStringArray( Context context, String tag, String preferencesId ) {
        SharedPreferences mPrefs;

        if(preferencesId == null ) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            mPrefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        // Returns null when the tag is missing.
        String stored = mPrefs.getString( tag, null );
        return stored != null ? convertStringToArray( stored ) : null;
    }

    public static void storeInt(Context context, int i, String tag, String preferencesId ) {
        SharedPreferences prefs;

        if(preferencesId == null ) {
            prefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            prefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt( tag, i );
        prefsEditor.apply();
    }

    public static int restoreInt( Context context, String tag, String preferencesId ) {
        SharedPreferences mPrefs;

        if(preferencesId == null ) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            mPrefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        // A missing tag reads as 0, which cannot be told apart from a stored 0.
        return mPrefs.getInt( tag, 0 );
    }

    public static void storeFloat(Context context, float f, String tag, String preferencesId ) {
        SharedPreferences prefs;

        if(preferencesId == null ) {
            prefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            prefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putFloat( tag, f );
        prefsEditor.apply();
    }

    public static float restoreFloat( Context context, String tag, String preferencesId ) {
        SharedPreferences mPrefs;

        if(preferencesId == null ) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences( context );
        } else {
            mPrefs = context.getSharedPreferences( preferencesId, Context.MODE_MULTI_PROCESS );
        }

        // A missing tag reads as 0.0f.
        return mPrefs.getFloat( tag, 0.0f );
    }

    public static void storeBoolean( Context context, boolean b, String tag, String preferencesId ) {
        SharedPreferences prefs;

        if (preferencesId == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            prefs = context.getSharedPreferences(preferencesId, Context.MODE_MULTI_PROCESS);
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(tag, b);
        prefsEditor.apply();
    }

    public static boolean restoreBoolean( Context context, String tag, String preferencesId ) {
        SharedPreferences mPrefs;

        if(preferencesId == null ) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            mPrefs = context.getSharedPreferences(preferencesId, Context.MODE_MULTI_PROCESS);
        }

        // A missing tag reads as false.
        return mPrefs.getBoolean( tag, false );
    }

    public static boolean restoreBooleanTrue( Context context, String tag, String preferencesId ) {
        SharedPreferences mPrefs;

        if(preferencesId == null ) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            mPrefs = context.getSharedPreferences(preferencesId, Context.MODE_MULTI_PROCESS);
        }

        // Same as restoreBoolean, except that a missing tag reads as true, for flags that start
        // enabled.
        return mPrefs.getBoolean( tag, true );
    }

    public static void clearStorageItem( Context context, String tag, String preferencesId ) {
        SharedPreferences prefs;

        if(preferencesId == null ) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            prefs = context.getSharedPreferences(preferencesId, Context.MODE_MULTI_PROCESS);
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Removes only this tag. Other tags in the same preferences file stay.
        prefsEditor.remove( tag );
        prefsEditor.apply();
    }

    public static void clearStorage( Context context, String preferencesId ) {
        SharedPreferences prefs;

        if(preferencesId == null ) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            prefs = context.getSharedPreferences(preferencesId, Context.MODE_MULTI_PROCESS);
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Clears every tag in the chosen file. With a null preferencesId, that is the whole
        // default preferences file.
        prefsEditor.clear();
        prefsEditor.apply();
    }

    /**
     * Empty entries survive the join and the restore. For example, {"a",""} gives "a__,__", which
     * restores as {"a",""}, and an empty array gives "", which restores as an empty array.
     */
    private static String convertArrayToString(String[] array){
        String str = "";
        for (int i = 0;i<array.length; i++) {
            str = str+array[i];

            if (i<array.length-1) {
                str = str+ strSeparator;
            }
        }
        return str;
    }

    private static String[] convertStringToArray(String str){
        // Without the isEmpty check, "".split would return one empty entry. Because of it, a
        // stored {""} is saved as "" and restores as an empty array.
        return str.isEmpty() ? new String[0] : str.split( strSeparator, -1);
    }
}
