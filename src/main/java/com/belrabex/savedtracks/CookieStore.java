/*
 * Persists OkHttp cookies across app restarts by keeping two collections in step. One is a list of
 * plain mcookie records, stored as JSON in the default shared preferences under "coku". The other
 * is an in-memory set of Cookie objects that requests are served from. The constructor rebuilds
 * the set from the stored JSON, saveFromResponse replaces matching entries in both collections and
 * rewrites the JSON, and loadForRequest filters the set.
 */
package com.belrabex.savedtracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieStore implements CookieJar {
    private SharedPreferences mPrefs;
    private Gson gson;
    /**
     * Serializable mirror of cookieset, written out as JSON after every save.
     */
    private List<mcookie> savedcookies;
    private Set<Cookie> cookieset = new HashSet<Cookie>();
    private SharedPreferences.Editor prefsEditor;
    public CookieStore(Context context) {

        gson = new Gson();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = mPrefs.edit();

        String linf = mPrefs.getString("coku", "");
        Type type = new TypeToken<ArrayList<mcookie>>(){}.getType();
        savedcookies = gson.fromJson(linf,type);

        if(linf == "")
            savedcookies= new ArrayList<mcookie>();
        Iterator<mcookie> itr = savedcookies.iterator();
        while(itr.hasNext())
        {
            mcookie coku = itr.next();
            // Rebuilt cookies carry only domain, path, name, value and expiry, since those are the
            // only fields copied into mcookie.
            Cookie ckd = new Cookie.Builder().domain(coku.domain).path(coku.path).name(coku.name).value(coku.value).expiresAt(coku.expiresAt).build();
            cookieset.add(ckd);
        }

    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

        // map the Cookie to your own class.
        Iterator<Cookie> itr = cookies.iterator();
        while(itr.hasNext())
        {
            Cookie coku = itr.next();
            mcookie mco = new mcookie();
            mco.domain = coku.domain();
            mco.path = coku.path();
            mco.name = coku.name();
            mco.value = coku.value();
            mco.expiresAt = coku.expiresAt();

            // A cookie with the same name, domain and path replaces the stored one.
            Iterator<mcookie> olds = savedcookies.iterator();
            while(olds.hasNext())
            {
                mcookie old = olds.next();
                if(mco.name.equals(old.name) && mco.domain.equals(old.domain) && mco.path.equals(old.path))
                    olds.remove();
            }
            // The same name, domain and path match is applied here so that both collections drop
            // the old copy together.
            Iterator<Cookie> oldset = cookieset.iterator();
            while(oldset.hasNext())
            {
                Cookie old = oldset.next();
                if(mco.name.equals(old.name()) && mco.domain.equals(old.domain()) && mco.path.equals(old.path()))
                    oldset.remove();
            }
            savedcookies.add(mco);
            cookieset.add(coku);
        }
        // The whole list is rewritten on each call, so the stored JSON holds every kept cookie,
        // not just the ones from this response.
        prefsEditor.putString("coku", gson.toJson(savedcookies));
        prefsEditor.commit(); //don't forget to commit!
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> valid = new ArrayList<Cookie>();
        for (Cookie cookie : cookieset) {
            // A cookie with expiresAt 1000 is still sent at time 1000 but not at 1001. Expired
            // cookies are skipped here but stay in the set.
            if(cookie.expiresAt() >= System.currentTimeMillis() && cookie.matches(url))
                valid.add(cookie);
        }
        return valid;
    }
}
