/*
 * Checks SmbUtilsModule, taken from the React Native package registry, against a local samba
 * server that build/samba.sh starts once for the class. Each test gets a fresh module and context
 * plus a random folder in the shared directory, opened to all users. Results are checked both
 * through the module's promise answers and directly on the files beneath SHARED. call turns a
 * promise into its first answer, events reads the progress the module emitted through the context,
 * and the last test runs the same calls through RnHostRun's printed output.
 */
package cn.com.talletia.rn.bridge.rnmodel

import android.net.Uri
import android.os.Environment
import cn.com.talletia.rn.RnHostRun
import cn.com.talletia.rn.bridge.rnpackage.PackageManager
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** SmbUtilsModule as the React Native host makes it from the registry, against the local samba of build/samba.sh. */
@RunWith(RobolectricTestRunner::class)
class SmbUtilsModuleTest {
    companion object {
        /**
         * Each setting can be overridden from the environment; SHARED is the local directory
         * behind the share, which the tests read and write directly.
         */
        val USER = System.getenv("SMB_USER") ?: "nasuser"
        val PASSWORD = System.getenv("SMB_PASSWORD") ?: "naspass"
        val SHARE = System.getenv("SMB_SHARE") ?: "nas"
        val SHARED = File(System.getenv("SMB_DIR") ?: "/tmp/fttr-samba", "share")

        @BeforeClass
        @JvmStatic
        fun startSamba() {
            // The script must exit with 0, or the whole class fails before any test runs;
            // inheritIO shows its output.
            assertEquals(0, ProcessBuilder("bash", "build/samba.sh", "start").inheritIO().start().waitFor())
        }
    }

    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    /**
     * JUnit makes a new instance for each test, so each test gets its own context and module;
     * single fails if the registry has no module of that name, or more than one.
     */
    private val module = PackageManager.getRNPackages().flatMap { it.createNativeModules(context) }
        .single { it.name == "SmbUtilsModule" } as SmbUtilsModule
    /**
     * A name from t0 to t999999 keeps each test's files apart in the one shared directory.
     */
    private val dir = "t" + Random.nextInt(1_000_000)

    @Before
    fun setUp() {
        module.initialize()
        File(SHARED, dir).mkdir()
        // The folder is opened to all users, since samba, logged on as USER, writes into a folder
        // this process made.
        open(File(SHARED, dir))
    }

    @After
    fun tearDown() {
        // The module is torn down as the bridge would on destroy, before its folder is removed.
        module.onCatalystInstanceDestroy()
        File(SHARED, dir).deleteRecursively()
    }

    /** The promise's first answer: the resolved value, or "rejected: <message>". */
    private fun call(method: SmbUtilsModule.(Promise) -> Unit): Any? {
        val answers = LinkedBlockingQueue<Array<Any?>>()
        module.method(PromiseImpl(Callback { answers.add(arrayOf(it[0])) },
            Callback { answers.add(arrayOf("rejected: " + JSONObject(it[0].toString()).getString("message"))) }))
        return answers.poll(60, TimeUnit.SECONDS)!![0]
    }

    private fun connect() = call { connectSmb("127.0.0.1", USER, PASSWORD, SHARE, it) }

    /** A file in the share, made here and open to the samba user. */
    private fun put(path: String, bytes: ByteArray): File {
        val file = File(SHARED, "$dir/$path")
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        // Walks down from the new file's parent, so a nested folder made here and the file itself
        // are opened; the test folder was already opened in setUp.
        file.parentFile!!.walk().forEach(::open)
        return file
    }

    private fun open(file: File) {
        file.setReadable(true, false)
        file.setWritable(true, false)
        file.setExecutable(true, false)
    }

    /**
     * Each emitted event's data is parsed as JSON, keeping the order in which the events were
     * sent.
     */
    private fun events(name: String) = context.emittedEvents.filter { it.name == name }.map { JSONObject(it.data.toString()) }

    private fun names(answer: Any?) = JSONArray(answer.toString()).let { a -> List(a.length()) { a.getString(it) } }

    @Test
    fun connectListsTheRootAndCloses() {
        put("a.txt", "hello".toByteArray())
        // The root listing holds the dot entries and this test's folder, alongside other folders.
        assertTrue(names(connect()).containsAll(listOf(".", "..", dir)))
        assertEquals(true, call { isConnectedSmb(it) })
        assertEquals(true, call { isFolderConnectedSmb(SHARE, it) })
        assertEquals(false, call { isFolderConnectedSmb("other", it) })
        assertEquals(true, call { closeSmb(it) })
        assertEquals(false, call { isConnectedSmb(it) })
    }

    @Test
    fun listsAFolderItsEntriesAndTree() {
        put("a.txt", "hello".toByteArray())
        put("sub/song.mp3", ByteArray(10))
        connect()
        assertEquals(setOf(".", "..", "a.txt", "sub"), names(call { listSmb(dir, it) }).toSet())
        assertEquals(setOf(".", "..", "song.mp3"), names(call { openDirectoryAndListSmb("$dir/sub", it) }).toSet())
        // Each entry arrives as a JSON string of an object. Sorted by name, a.txt comes before
        // sub, and there being only two entries shows that dot entries are left out.
        val entries = names(call { infoListSmb(dir, it) }).map(::JSONObject).sortedBy { it.getString("name") }
        assertEquals(listOf("document", "folder"), entries.map { it.getString("type") })
        assertEquals("$dir/a.txt", entries[0].getString("path"))
        assertEquals(5L, entries[0].getLong("size"))
        // Compared in whole seconds, so a sub-second difference between the two readings does not
        // fail the test.
        assertEquals(File(SHARED, "$dir/a.txt").lastModified() / 1000, entries[0].getLong("updateTime") / 1000)
        assertTrue(entries[0].getLong("createTime") > 0)
        // The tree comes back as one JSON string, with folders nesting their entries under
        // children.
        val tree = JSONArray(call { listAllDescendants(dir, it) } as String)
        val sub = (0 until tree.length()).map(tree::getJSONObject).single { it.getString("name") == "sub" }
        val song = sub.getJSONArray("children").getJSONObject(0)
        assertEquals(listOf("folder", "song.mp3", "audio", 10L),
            listOf(sub.getString("type"), song.getString("name"), song.getString("type"), song.getLong("size")))
    }

    @Test
    fun createsAFolderAndATextFile() {
        connect()
        assertEquals(true, call { createFolderSmb("$dir/notes", it) })
        // readText decodes UTF-8, so the accented and Chinese text must have been written as
        // UTF-8.
        assertEquals(true, call { createFileSmb("$dir/notes/n.txt", "héllo 你好", it) })
        assertEquals("héllo 你好", File(SHARED, "$dir/notes/n.txt").readText())
        // Creating a folder that already exists answers false rather than rejecting.
        assertEquals(false, call { createFolderSmb("$dir/notes", it) })
    }

    @Test
    fun deletesAFileAndAnOpenedFolderWithItsContent() {
        put("a.txt", ByteArray(3))
        put("full/b.txt", ByteArray(3))
        connect()
        // The folder is opened first, so deleting is checked on a folder the module has open.
        call { openDirectoryAndListSmb("$dir/full", it) }
        assertEquals(true, call { deleteFileSmb("$dir/a.txt", it) })
        assertEquals(true, call { deleteFolderSmb("$dir/full", it) })
        // Deleting the folder took its content too, leaving the test folder empty.
        assertEquals(listOf<String>(), File(SHARED, dir).list()!!.toList())
        assertEquals(false, call { deleteFileSmb("$dir/a.txt", it) })
        assertEquals(false, call { deleteFolderSmb("$dir/full", it) })
    }

    @Test
    fun renamesAFileAndAFolder() {
        put("old/a.txt", "a".toByteArray())
        connect()
        // The boolean is false for the file and true for the folder.
        assertEquals(true, call { renameSmb("$dir/old/a.txt", "$dir/old/b.txt", false, it) })
        assertEquals(true, call { renameSmb("$dir/old", "$dir/new", true, it) })
        assertEquals("a", File(SHARED, "$dir/new/b.txt").readText())
        assertFalse(File(SHARED, "$dir/old").exists())
    }

    @Test
    fun uploadsFromAPathAFileUriAndAContentUriWithProgress() {
        val bytes = Random.nextBytes(300_000)
        // uploadFileSmb takes its local path under external storage, so DCIM/p.jpg is written
        // there.
        File(Environment.getExternalStorageDirectory(), "DCIM/p.jpg").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        val local = File(context.cacheDir, "q.jpg").apply { writeBytes(bytes) }
        val uri = Uri.parse("content://media/external/file/7")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        connect()
        assertEquals(true, call { uploadFileSmb("DCIM/p.jpg", "$dir/p.jpg", it) })
        assertEquals(true, call { uploadFileSmbWithFileUri("file://" + local.path, "$dir/q.jpg", bytes.size, it) })
        assertEquals(true, call { uploadFileSmbWithUri(uri.toString(), "$dir/r.jpg", bytes.size, it) })
        for (name in listOf("p", "q", "r")) {
            assertArrayEquals(bytes, File(SHARED, "$dir/$name.jpg").readBytes())
            // Events are told apart by uploadFilePath; each upload's last event reaches 100, with
            // totalBytesRead equal to all 300000 bytes.
            val progress = events("upload").filter { it.getString("uploadFilePath") == "$dir/$name.jpg" }
            assertEquals(100, progress.last().getInt("progress"))
            assertEquals(bytes.size, progress.last().getInt("totalBytesRead"))
        }
        // The first event already shows 68 percent, about 204000 of the 300000 bytes.
        assertEquals(68, events("upload").first().getInt("progress"))
        // For a missing local file, only the prefix of the answer is checked.
        assertEquals("rejected: ", call { uploadFileSmb("DCIM/none.jpg", "$dir/x.jpg", it) }.toString().take(10))
    }

    @Test
    fun downloadsIntoDownloadsAndToAPathWithProgress() {
        val bytes = Random.nextBytes(2_000_000)
        put("big.bin", bytes)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // downloadFileSmb's local path is relative to Downloads, so the nas folder is made here
        // first.
        File(downloads, "nas").mkdirs()
        connect()
        assertEquals(true, call { downloadFileSmb("$dir/big.bin", "nas/big.bin", it) })
        assertArrayEquals(bytes, File(downloads, "nas/big.bin").readBytes())
        val progress = events("download").map { it.getInt("progress") }
        // There are exactly two events for 2000000 bytes: 81 percent, about 1620000 bytes, then
        // 100.
        assertEquals(listOf(81, 100), progress)
        assertEquals("$dir/big.bin", events("download").last().getString("remoteFilePath"))
        val local = File(context.cacheDir, "big.bin")
        assertEquals(true, call { downloadFileSmbAbsolute("$dir/big.bin", local.path, it) })
        assertArrayEquals(bytes, local.readBytes())
        assertEquals("rejected: Invalid local file name: ../out.bin",
            call { downloadFileSmb("$dir/big.bin", "../out.bin", it) })
        assertFalse(File(downloads.parentFile, "out.bin").exists())
    }

    @Test
    fun wrongPasswordAndUnknownShareAreRejected() {
        // Samba's status names reach JS in the rejection message.
        assertTrue(call { connectSmb("127.0.0.1", USER, "wrong", SHARE, it) }.toString()
            .startsWith("rejected: STATUS_LOGON_FAILURE"))
        assertTrue(call { connectSmb("127.0.0.1", USER, PASSWORD, "none", it) }.toString()
            .startsWith("rejected: STATUS_BAD_NETWORK_NAME"))
        // Neither failed connect leaves a connection open.
        assertEquals(false, call { isConnectedSmb(it) })
    }

    @Test
    fun callsWithoutAConnectionAnswerFalse() {
        val calls: List<SmbUtilsModule.(Promise) -> Unit> = listOf(
            { isConnectedSmb(it) }, { isFolderConnectedSmb(SHARE, it) }, { listSmb("", it) },
            { infoListSmb("", it) }, { listAllDescendants("", it) }, { openDirectoryAndListSmb("", it) },
            { createFolderSmb("x", it) }, { createFileSmb("x.txt", "x", it) }, { deleteFileSmb("x.txt", it) },
            { deleteFolderSmb("x", it) }, { renameSmb("x", "y", true, it) }, { uploadFileSmb("a", "b", it) },
            { uploadFileSmbWithFileUri("file:///a", "b", 1, it) }, { uploadFileSmbWithUri("content://a/b", "b", 1, it) },
            { downloadFileSmb("a", "b", it) }, { downloadFileSmbAbsolute("a", "/b", it) })
        // Every method answers false, not a rejection, while no connection is open.
        assertEquals(List(calls.size) { false }, calls.map { call(it) })
    }

    @Test
    fun failedUploadsLetGoOfTheRemoteFile() {
        connect()
        val uploads: List<SmbUtilsModule.(Promise) -> Unit> = listOf({ uploadFileSmb("none.jpg", "$dir/p", it) },
            { uploadFileSmbWithFileUri("file:///none.jpg", "$dir/q", 1, it) },
            { uploadFileSmbWithUri("content://none/r", "$dir/r", 1, it) })
        // All three sources are missing, so each upload rejects; each delete then answering true
        // shows the remote file was made and can still be removed.
        assertEquals(List(3) { "rejected: " }, uploads.map { call(it).toString().take(10) })
        assertEquals(List(3) { true }, listOf("p", "q", "r").map { n -> call { deleteFileSmb("$dir/$n", it) } })
    }

    @Test
    fun renamingAMissingFileMakesNothing() {
        connect()
        assertEquals(false, call { renameSmb("$dir/none.txt", "$dir/b.txt", false, it) })
        assertEquals(listOf<String>(), File(SHARED, dir).list()!!.toList())
    }

    @Test
    fun openingADirectoryBeforeConnectingEndsItsTaskCleanly() {
        val crashes = LinkedBlockingQueue<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Catches an exception escaping any thread, such as the module's task, during the two
        // seconds after the answer; the old handler is put back in finally so this one does not
        // reach other tests.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            assertEquals(false, call { openDirectoryAndListSmb("", it) })
            assertEquals(null, crashes.poll(2, TimeUnit.SECONDS))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun listingAMissingFolderAnswersFalse() {
        connect()
        val calls: List<SmbUtilsModule.(Promise) -> Unit> = listOf({ infoListSmb("$dir/none", it) },
            { listSmb("$dir/none", it) }, { listAllDescendants("$dir/none", it) },
            { openDirectoryAndListSmb("$dir/none", it) })
        assertEquals(List(4) { false }, calls.map { call(it) })
    }

    @Test
    fun creatingAFileInAMissingFolderAnswersFalse() {
        connect()
        assertEquals(false, call { createFileSmb("$dir/none/n.txt", "x", it) })
    }

    @Test
    fun connectKeepsNonLatinNames() {
        val folder = File(SHARED, "$dir-照片").apply { mkdir() }
        try {
            // This folder sits beside the test folder, outside what tearDown deletes, so it is
            // removed here.
            assertTrue(names(connect()).contains(folder.name))
        } finally {
            folder.delete()
        }
    }

    /** The README example: the RN host runs a new user's calls in turn on the registry's module. */
    @Test
    fun hostExampleConnectsUploadsDownloadsRenamesAndDeletes() {
        val photo = File(context.cacheDir, "photo.jpg").apply { writeBytes(Random.nextBytes(5000)) }
        val back = File(context.cacheDir, "back.jpg")
        // Seven [method, args] pairs that RnHostRun runs in turn, each starting after the one
        // before has answered.
        System.setProperty("rn.calls", JSONArray(listOf(
            listOf("connectSmb", listOf("127.0.0.1", USER, PASSWORD, SHARE)),
            listOf("createFolderSmb", listOf("$dir/photos")),
            listOf("uploadFileSmbWithFileUri", listOf("file://${photo.path}", "$dir/photos/photo.jpg", 5000)),
            listOf("infoListSmb", listOf("$dir/photos")),
            listOf("downloadFileSmbAbsolute", listOf("$dir/photos/photo.jpg", back.path)),
            listOf("renameSmb", listOf("$dir/photos", "$dir/album", true)),
            listOf("deleteFolderSmb", listOf("$dir/album")))).toString())
        // Raises RnHostRun's wait to 30 seconds per call, to leave time for the transfers.
        System.setProperty("rn.wait", "30")
        val out = ByteArrayOutputStream()
        val console = System.out
        // Captures the host's printed lines; System.out and both properties are put back in
        // finally, so other tests see the defaults.
        System.setOut(PrintStream(out, true))
        try {
            RnHostRun().run()
        } finally {
            System.setOut(console)
            System.clearProperty("rn.calls")
            System.clearProperty("rn.wait")
        }
        // Reads one promise line per call, in order: connect's listing names the test folder,
        // infoListSmb's shows photo.jpg with its 5000 bytes, and the other five resolved true.
        val answers = out.toString().lines().filter { it.startsWith("[host] promise") }
        assertEquals(7, answers.size)
        assertTrue(answers[0], answers[0].contains("\"$dir\""))
        assertTrue(answers[3], answers[3].contains("photo.jpg") && answers[3].contains("5000"))
        assertEquals(List(5) { "[host] promise resolved: true" }, answers.filterIndexed { i, _ -> i != 0 && i != 3 })
        // The download brought back exactly the uploaded bytes, and deleting the renamed folder
        // left the test folder empty.
        assertArrayEquals(photo.readBytes(), back.readBytes())
        assertEquals(listOf<String>(), File(SHARED, dir).list()!!.toList())
    }
}
