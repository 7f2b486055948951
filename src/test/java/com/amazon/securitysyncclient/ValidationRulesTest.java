/*
 * Checks the rules that the sync chains depend on, using Robolectric's application and its files
 * directory. Each validator test writes bytes where a task expects a download. It runs the task
 * and checks both the returned TaskResult and whether the file survived. Signed CRL files are
 * built with UpdateServer, then altered one field at a time. The parser test feeds TaskParser
 * in-memory XML and reads the resulting flow map by class name.
 */
package com.amazon.securitysyncclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.commontask.SecuritySyncTask.TaskResult;
import com.amazon.commontask.ValidatorTask;
import com.amazon.pins.task.PinsSequenceValidator;
import com.amazon.securitysyncclient.interfaces.Data;
import com.amazon.securitysyncclient.xmlparser.TaskFlowData;
import com.amazon.securitysyncclient.xmlparser.TaskParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import host.UpdateServer;

/** The rules the sync chains rest on: the validators and the task-flow parser. */
@RunWith(RobolectricTestRunner.class)
public class ValidationRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The server's latest version sets the name of the output file the validators write or read,
     * for example 9 gives "9.crl" and 5 gives "5.pins".
     */
    private Data data(SecuritySyncManager.Feature feature, int version) {
        Data data = Host.newData(feature);
        data.getServerInfo().setLatestVersionInServer(version);
        return data;
    }

    /** Validates file as the downloaded file; a rejected file is deleted, a valid one kept. */
    private TaskResult validate(Data data, byte[] file) throws Exception {
        File downloaded = new File(data.getDeviceInfo().getAmazonFilePath(data));
        Files.write(downloaded.toPath(), file);
        TaskResult result = new ValidatorTask().execute(data);
        // This enforces the rule for every case: a file that passes stays on disk, and a file that
        // fails is removed.
        assertEquals(result == TaskResult.SUCCESS, downloaded.exists());
        return result;
    }

    @Test
    public void validatorChecksHeaderMagicVersionAndSignature() throws Exception {
        SecuritySyncManager.Feature crl = SecuritySyncManager.Feature.CRL;
        // The layout is "CRL" (3 bytes), a version byte of 1, a 256-byte signature and the
        // payload, so the header ends at byte 260.
        byte[] good = UpdateServer.signedFile("CRL", "CRL set 9".getBytes(), UpdateServer.projectKey());

        // Cutting the file to 259 bytes leaves the header one byte short, before any payload.
        assertEquals("short header", TaskResult.VALIDATION_FAILED, validate(data(crl, 9), Arrays.copyOf(good, 259)));
        byte[] magic = good.clone();
        magic[0] = 'X';
        assertEquals("magic", TaskResult.VALIDATION_FAILED, validate(data(crl, 9), magic));
        byte[] version = good.clone();
        // Index 3 is the version byte after the 3-byte magic, and 2 replaces the expected 1.
        version[3] = 2;
        assertEquals("version", TaskResult.VALIDATION_FAILED, validate(data(crl, 9), version));
        assertEquals("other key", TaskResult.VALIDATION_FAILED, validate(data(crl, 9),
                UpdateServer.signedFile("CRL", "CRL set 9".getBytes(), Host.otherKey())));
        // The copied CRL signature is SHA256withRSA, so it cannot verify under the PINS algorithm.
        assertEquals("PINS is signed with SHA512withRSA", TaskResult.VALIDATION_FAILED,
                validate(data(SecuritySyncManager.Feature.PINS, 9), withMagic(good, "PINS")));
        // None of the rejected files left a "9.crl" output behind.
        assertFalse(new File(app.getFilesDir(), "9.crl").exists());

        Data data = data(crl, 9);
        assertEquals(TaskResult.SUCCESS, validate(data, good));
        assertEquals("CRL set 9", new String(Files.readAllBytes(new File(app.getFilesDir(), "9.crl").toPath())));
        // The accepted signature is stored as Base64, and decoding it gives the 256 bytes of an
        // RSA-2048 signature.
        assertEquals(256, android.util.Base64.decode(data.getServerInfo().getSignature(), 0).length);
    }

    /** The CRL file's signature under another magic. */
    private static byte[] withMagic(byte[] crlFile, String magic) {
        // "PINS" is one byte longer than "CRL", so the copy grows by one byte.
        byte[] file = new byte[crlFile.length + 1];
        System.arraycopy(magic.getBytes(), 0, file, 0, magic.length());
        // This moves everything from the version byte onward (version, signature, payload) from
        // index 3 to index 4.
        System.arraycopy(crlFile, 3, file, 4, crlFile.length - 3);
        return file;
    }

    @Test
    public void pinsSequenceMustMatchVersion() throws Exception {
        File pins = new File(app.getFilesDir(), "5.pins");
        // Leading bytes 4,0,0,0 do not match version 5, so the sequence check rejects the file and
        // deletes it.
        Files.write(pins.toPath(), new byte[] {4, 0, 0, 0});
        assertEquals(TaskResult.SEQUENCE_VALIDATION_FAILED,
                new PinsSequenceValidator().execute(data(SecuritySyncManager.Feature.PINS, 5)));
        assertFalse(pins.exists());

        // Only two bytes are written, too few to hold the four-byte sequence field.
        Files.write(pins.toPath(), new byte[] {5, 0});
        assertEquals("truncated", TaskResult.SEQUENCE_VALIDATION_FAILED,
                new PinsSequenceValidator().execute(data(SecuritySyncManager.Feature.PINS, 5)));
        assertFalse(pins.exists());

        // Bytes 5,0,0,0 match version 5, and the trailing byte is just content.
        Files.write(pins.toPath(), new byte[] {5, 0, 0, 0, 7});
        assertEquals(TaskResult.SUCCESS, new PinsSequenceValidator().execute(data(SecuritySyncManager.Feature.PINS, 5)));
        assertTrue(pins.exists());
    }

    @Test
    public void taskParserReadsChainEndAndStartFlag() {
        // The XML comment node must be skipped, and "TRUE" tests that the start flag is
        // case-sensitive.
        String xml = "<flow><!-- c --><task className=\"A\" nextExecutor=\"B\" start=\"true\"/>"
                + "<task className=\"B\" nextExecutor=\"\" start=\"TRUE\"/></flow>";
        Map<String, TaskFlowData> flow = new TaskParser().parse(new ByteArrayInputStream(xml.getBytes()));

        assertEquals(2, flow.size());
        assertEquals("B", flow.get("A").getNextExecutor());
        assertTrue(flow.get("A").isStart());
        assertNull("empty nextExecutor ends the chain", flow.get("B").getNextExecutor());
        assertFalse("only exactly \"true\" starts", flow.get("B").isStart());
        // An unclosed root element makes parsing fail.
        assertTrue("malformed XML gives an empty flow",
                new TaskParser().parse(new ByteArrayInputStream("<flow>".getBytes())).isEmpty());
    }
}
