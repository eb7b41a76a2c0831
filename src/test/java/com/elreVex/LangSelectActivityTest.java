/*
 * Checks that choosing a course stores its course code and API base URL, then starts LoginActivity
 * in a new task. It also checks that an endpoint already stored makes LangSelectActivity go
 * straight to login and finish.
 */
package com.elreVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.elreVex.utils.PreferenceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LangSelectActivityTest {

    @Test
    public void choosingACourseStoresItsEndpointAndOpensLogin() {
        LangSelectActivity activity = Robolectric.buildActivity(LangSelectActivity.class).setup().get();
        activity.findViewById(R.id.btn_domino_swedish).performClick();

        PreferenceConfig prefs = new PreferenceConfig(activity);
        assertEquals("DS", prefs.getCourse());
        assertEquals(activity.getString(R.string.ds_api), prefs.getBaseUrl());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Together these flags replace the whole task, so back cannot return to the picker.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void aStoredCourseSkipsThePicker() {
        // A stored endpoint counts as an already chosen course.
        new PreferenceConfig(RuntimeEnvironment.getApplication()).setEndpoint("DC", "http://127.0.0.1:8089/dc/");
        LangSelectActivity activity = Robolectric.buildActivity(LangSelectActivity.class).setup().get();

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
