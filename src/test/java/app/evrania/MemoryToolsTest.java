package app.evrania;

import static app.evrania.EvraNiaReceiverTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;

import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.memory.DiagnosticsGate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The tool commands reach the launched guest's memory agent through the server's "memory" broker. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MemoryToolsTest {
    private static Host launch(String apk, String pkg) {
        Host host = Host.boot("main", System.out);
        send(host, "install-apk", "path", new File("target", apk).getAbsolutePath());
        send(host, "launch", "pkg", pkg);
        return host;
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    private static boolean recorded(Host host, String text) throws IOException {
        for (File file : new File(host.app.getFilesDir(), "diagnostics_v2").listFiles()) {
            if (file.isFile() && new String(Files.readAllBytes(file.toPath())).contains(text)) return true;
        }
        return false;
    }

    @Test
    public void statusMapsAndThreadsComeFromTheGuestsAgent() {
        Host host = launch("guest.apk", "com.example.guest");

        send(host, "space-tools-status");
        assertTrue(logged("EvraNia", "package=com.example.guest process=com.example.guest alive=true"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches(".* agents=1 regions=[1-9].*"));
        String maps = send(host, "space-tools-dump-maps", "filter", "rw-p");
        assertTrue(maps, maps.startsWith("maps_dump pid=") && maps.contains(" package=com.example.guest process=com.example.guest"));
        assertTrue(maps, maps.split("\n")[1].matches("\\p{XDigit}+-\\p{XDigit}+ rw-p .*"));
        String threads = send(host, "space-tools-dump-threads");
        assertTrue(threads, threads.startsWith("thread_dump pid=") && threads.contains(" name=main "));
    }

    @Test
    public void aNativeCommandAnswersThatTheLibraryIsMissing() {
        Host host = launch("guest.apk", "com.example.guest");

        String answer = send(host, "space-tools-ue-snapshot");
        assertTrue(answer, answer.startsWith("space_tools_ue_snapshot ok=false module=libUnreal.so"));
        assertTrue(answer, answer.endsWith("message=libmagn.so not loaded"));
    }

    @Test
    public void withNoGuestThereIsNoAgent() {
        Host host = Host.boot("main", System.out);

        assertEquals("space_tools_ue_snapshot agents=0 module=libUnreal.so", send(host, "space-tools-ue-snapshot"));
    }

    @Test
    public void theGuestRegistersItsDiagnosticsAgentAndPassesItsTrims() throws IOException {
        ReflectionHelpers.setStaticField(DiagnosticsGate.class, "memorySamplingEnabled", true);
        try {
            Host host = launch("guest-nte.apk", "com.hottagames.nte");
            assertTrue(logged("ProcessMemoryDiag", "package=com.hottagames.nte process=com.hottagames.nte bound=true identity=STRONG"));

            host.trimMemory("com.multi.appspace:p0", ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW).run(500);
            assertTrue(recorded(host, "\"recordType\":\"trim_memory\",\"role\":\"guest\""));
        } finally {
            ReflectionHelpers.setStaticField(DiagnosticsGate.class, "memorySamplingEnabled", false);
        }
    }
}
