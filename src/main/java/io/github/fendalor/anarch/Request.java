package io.github.fendalor.anarch;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a page off the main thread and hands the match builder's result to the handler on the
 * main thread, or null when the page can't be read.
 */
public class Request {

    private final MatchBuilder matchBuilder;
    private final ValuesHandler valuesHandler;
    private Session session;

    public Request(MatchBuilder matchBuilder, ValuesHandler valuesHandler) {
        this.matchBuilder = matchBuilder;
        this.valuesHandler = valuesHandler;
    }

    /**
     * A request made for a session sends the cookies the web view holds for its url.
     */
    public void setSession(Session session) {
        this.session = session;
    }

    public void makeRequest(final String url) {
        new AsyncTask<Void, Void, ArrayList<HashMap<String, String>>>() {
            @Override
            protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
                try {
                    URLConnection connection = new URL(url).openConnection();
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (session != null && cookie != null)
                        connection.setRequestProperty("Cookie", cookie);
                    ByteArrayOutputStream page = new ByteArrayOutputStream();
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; )
                        page.write(buffer, 0, read);
                    in.close();
                    return matchBuilder.processResultText(page.toString("UTF-8"));
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
                valuesHandler.onValuesLoaded(result);
            }
        }.execute();
    }
}
