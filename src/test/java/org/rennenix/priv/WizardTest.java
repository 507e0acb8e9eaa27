/*
 * Drives the account wizard activity under Robolectric: preferences are filled in as a user would,
 * a menu item press triggers the save, and the stored account is read back through
 * AccountListUtils. The second test checks that a changed username needs the password entered
 * again before it is saved.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.MixunCodec;
import org.rennenix.priv.wizards.WizardActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The SIP account wizard: wizards.impl.Mixun in its host activity. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    @SuppressWarnings("deprecation")
    @Test
    public void wizardSavesTheAccountItBuildsAndAsksTheSipServiceToRestart() {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        EditTextPreference user = (EditTextPreference) wizard.findPreference("username");
        EditTextPreference password = (EditTextPreference) wizard.findPreference("password");

        // Pressing with both fields empty checks that an empty wizard stores no account.
        wizard.onOptionsItemSelected(new RoboMenuItem());
        assertTrue("an empty wizard saves nothing", AccountListUtils.getCurrAccount(wizard) == null);

        user.setText("13800000001");
        // EditTextPreference.setText does not call the change listener, so the listener is called
        // first and then setText, as the preference dialog would do.
        password.getOnPreferenceChangeListener().onPreferenceChange(password, "secret");
        password.setText("secret");
        wizard.onOptionsItemSelected(new RoboMenuItem());

        SipProfile saved = AccountListUtils.getCurrAccount(RuntimeEnvironment.getApplication());
        assertEquals("13800000001", saved.username);
        // The saved data is the hash of the hashed password joined to the username, here
        // toSHAString64(toSHAString64("secret") + "13800000001"), so it changes whenever the
        // username changes.
        assertEquals(MixunCodec.toSHAString64(MixunCodec.toSHAString64("secret", null) + "13800000001", null), saved.data);
        // The first broadcast sent in this test is expected to be the restart request.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("org.rennenix.priv.service.ACTION_SIP_REQUEST_RESTART", restart.getAction());
        assertTrue(wizard.isFinishing());

        // Reopening the wizard with the saved id should load the stored username into the form.
        WizardActivity again = Robolectric.buildActivity(WizardActivity.class,
                new Intent().putExtra(WizardActivity.EXTRA_ID, saved.id)).setup().get();
        assertEquals("13800000001", ((EditTextPreference) again.findPreference("username")).getText());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void aNewUsernameIsNotSavedWithTheOldPasswordHash() {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        EditTextPreference password = (EditTextPreference) wizard.findPreference("password");
        ((EditTextPreference) wizard.findPreference("username")).setText("13800000001");
        password.getOnPreferenceChangeListener().onPreferenceChange(password, "secret");
        password.setText("secret");
        wizard.onOptionsItemSelected(new RoboMenuItem());
        SipProfile saved = AccountListUtils.getCurrAccount(RuntimeEnvironment.getApplication());

        WizardActivity again = Robolectric.buildActivity(WizardActivity.class,
                new Intent().putExtra(WizardActivity.EXTRA_ID, saved.id)).setup().get();
        ((EditTextPreference) again.findPreference("username")).setText("13800000002");
        // Only the username has changed and no new password was entered, so the save is refused
        // and the activity stays open.
        again.onOptionsItemSelected(new RoboMenuItem());
        assertFalse(again.isFinishing());
        assertEquals("13800000001", AccountListUtils.getCurrAccount(RuntimeEnvironment.getApplication()).username);

        // The password is fetched from the reopened activity, because the earlier preference
        // belongs to the first wizard.
        password = (EditTextPreference) again.findPreference("password");
        password.getOnPreferenceChangeListener().onPreferenceChange(password, "secret");
        password.setText("secret");
        again.onOptionsItemSelected(new RoboMenuItem());
        // With the password entered again, the hash is rebuilt from the new username.
        assertEquals(MixunCodec.toSHAString64(MixunCodec.toSHAString64("secret", null) + "13800000002", null),
                AccountListUtils.getCurrAccount(RuntimeEnvironment.getApplication()).data);
    }
}
