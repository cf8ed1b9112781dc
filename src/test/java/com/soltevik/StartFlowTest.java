package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.soltevik.fragmentsStartActivity.LanguageFragment;

import org.junit.Test;

public class StartFlowTest extends AppTestBase {

    @Test
    public void splashSignsInAnonymouslyThenShowsTheLanguageScreen() throws Exception {
        launch(SplashActivity.class, null);
        idle(2500);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(true, db("users/" + uid + "/isAnonymous"));
        StartActivity start = follow();
        assertTrue(shown(start) instanceof LanguageFragment);
    }
}
