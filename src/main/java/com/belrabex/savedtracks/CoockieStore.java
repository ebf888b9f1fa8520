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

/**
 * OkHttp cookie jar that stores cookies as a JSON list in default shared preferences under "coku",
 * so they outlive the process.
 */
public class CoockieStore implements CookieJar {
    private SharedPreferences mPrefs;
    private Gson gson;
    private List<mcookie> cookiu;
    private Set<Cookie> cookiejore = new HashSet<Cookie>();
    private SharedPreferences.Editor prefsEditor;
    public CoockieStore(Context context) {

        gson = new Gson();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = mPrefs.edit();

        String linf = mPrefs.getString("coku", "");
        Type type = new TypeToken<ArrayList<mcookie>>(){}.getType();
        cookiu = gson.fromJson(linf,type);

        if(linf == "")
            cookiu= new ArrayList<mcookie>();
        Iterator itr = cookiu.iterator();
        while(itr.hasNext())
        {
            mcookie coku = (mcookie) itr.next();
            // Only domain, path, name, value and expiry are stored, so cookies rebuilt here carry
            // just those fields.
            Cookie ckd = new Cookie.Builder().domain(coku.domain).path(coku.path).name(coku.name).value(coku.value).expiresAt(coku.expiresAt).build();
            cookiejore.add(ckd);
        }

    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

        // map the Cookie to your own class.
        Iterator itr = cookies.iterator();
        while(itr.hasNext())
        {
            Cookie coku = (Cookie) itr.next();
            mcookie mco = new mcookie();
            mco.domain = coku.domain();
            mco.path = coku.path();
            mco.name = coku.name();
            mco.value = coku.value();
            mco.expiresAt = coku.expiresAt();

            // A cookie with the same name, domain and path replaces the stored one.
            Iterator olds = cookiu.iterator();
            while(olds.hasNext())
            {
                mcookie old = (mcookie) olds.next();
                if(mco.name.equals(old.name) && mco.domain.equals(old.domain) && mco.path.equals(old.path))
                    olds.remove();
            }
            olds = cookiejore.iterator();
            while(olds.hasNext())
            {
                Cookie old = (Cookie) olds.next();
                if(mco.name.equals(old.name()) && mco.domain.equals(old.domain()) && mco.path.equals(old.path()))
                    olds.remove();
            }
            cookiu.add(mco);
            cookiejore.add(coku);
        }
        // The whole list is rewritten on every response; commit writes synchronously.
        prefsEditor.putString("coku", gson.toJson(cookiu));
        prefsEditor.commit(); //don't forget to commit!
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> valid = new ArrayList<Cookie>();
        for (Cookie cookie : cookiejore) {
            // Expired cookies stay in the set and are only skipped here; expiresAt is epoch
            // milliseconds.
            if(cookie.expiresAt() >= System.currentTimeMillis() && cookie.matches(url))
                valid.add(cookie);
        }
        return valid;
    }
}
