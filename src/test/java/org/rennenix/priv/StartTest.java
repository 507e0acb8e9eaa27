/*
 * Starts the servers once for the class, then builds the launcher Welcome under Robolectric with
 * native graphics, so that the screen draws into a real bitmap. The test checks that the
 * application object is MainApplication and that the intro flipper holds three pages. It then
 * prints each visible text, writes the PNG, clicks the register area and reads the activity that
 * click started.
 */
package org.rennenix.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennenix.priv.ui.SelLoginOrRegisterActivity;
import org.rennenix.priv.ui.Welcome;
import org.rennenix.priv.widgets.MyGroup;
import org.rennenix.stub.server.StubServers;
import org.rennenix.stub.sip.SipStandInServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the stand-in servers (web, center, SIP), MainApplication, then the launcher Welcome. Run alone, it is the
 * README's start command: it prints the texts the first screen shows and saves it as target/welcome.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Static because both class-level hooks use it, and one SIP server serves every test in the
     * class.
     */
    private static final SipStandInServer sip = new SipStandInServer();

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers servers = StubServers.start();
        // Set before the SIP server starts, so each account the company server creates is passed
        // on to the SIP server.
        servers.company().setSipAccountListener(sip::addAccount);
        // Must follow StubServers.start(), because the SIP server is handed files that come from
        // the running set.
        sip.start(5060, 5061, servers.sipServerFiles());
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
        sip.stop();
    }

    @Test
    public void firstStartShowsTheIntroAndLeadsToTheSignInChoice() throws Exception {
        // setup() takes the activity through creation, start and resume, so its views are laid out
        // and have a size.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MyGroup pages = (MyGroup) welcome.findViewById(R.id.first_filpper);
        assertEquals(3, pages.getChildCount());
        View root = welcome.getWindow().getDecorView();
        print(root);
        // FileOutputStream throws if the target directory does not exist.
        save(root, new File("target/welcome.png"));

        welcome.findViewById(R.id.rl_register).performClick();
        // getNextStartedActivity() removes the intent it returns, so a second call would not see
        // it again.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SelLoginOrRegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    static void print(View v) {
        // Skips hidden views and empty texts, so only what the screen visibly shows is printed.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("[screen] " + ((TextView) v).getText());
        }
        // Recurses depth-first, so texts print in view-tree order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    static void save(View root, File file) throws Exception {
        // createBitmap throws if either size is zero, so the root must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
