/*
 * Sets up the shared Session used for login. A regex match builder fills "id" from capture group 2
 * and "name" from group 1, applied once. Session is initialized with it and the base url only if
 * not yet initialized. The private constructor leaves only the static entry point.
 */
package in.lorrorio.buddybuzzer;

import android.content.Context;

import io.github.fendalor.anarch.MatchBuilder;
import io.github.fendalor.anarch.RegexValueMatchBuilder;
import io.github.fendalor.anarch.Session;

public class FBSession {
	
	private FBSession(){
	
	}
	public static void SessionStart(Context applicationContext) {
		MatchBuilder matchBuilder=new RegexValueMatchBuilder().
				base_exp("\\\\\"all\\\\\":\\[\\{\\\\\"id\\\\\"[^,]+?,\\\\\"name\\\\\":\\\\\"([^\"]+?)\\\\\",.+?fbcdn-profile.+?\\\\\"url\\\\\":\\\\\"\\\\\\\\/([^\\?]+)").
				fill("id", 2).fill("name", 1).once();
        String url = "https://wwww.facebook.com/";

        // The guard lets SessionStart be called on every Login resume without initializing twice.
        if(!Session.isInitialized()){
            Session.initialize(applicationContext, url, matchBuilder, null);
        }
	}

}
