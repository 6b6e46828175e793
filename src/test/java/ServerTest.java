/*
 * Tests the model server end to end. trainBase starts Server.main on a daemon thread, waits until
 * it answers a request, and trains a model named base that every test reads or refines. Requests
 * are raw HTTP POSTs of JSON sent to port 8050. Results are awaited by polling the progress stage
 * until it reports 90 and are then read from temp/<name>/topics.txt. Refinement tests derive new
 * models from base by replaying an edit history, and two tests check that names containing ../
 * reach nothing outside temp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs Server on the sample in stubs/ (the working directory is its copy under target/) and talks to it over a socket. */
public class ServerTest {

    /**
     * Runs once before all tests, because every test uses the base model.
     */
    @BeforeClass
    public static void trainBase() throws Exception {
        // Clears output left by an earlier run; reverse order deletes children before their
        // directories, and a missing directory is skipped.
        for (String earlier : List.of("temp", "outside", "copy", "copied")) {
            try (Stream<Path> earlierRuns = Files.walk(Path.of(earlier))) {
                earlierRuns.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (NoSuchFileException firstRun) {
            }
        }
        // Daemon, so the server thread does not keep the JVM alive after the tests.
        Thread server = new Thread(() -> Server.main(new String[0]));
        server.setDaemon(true);
        server.start();
        // Retries the first request every 100 ms, up to 100 tries, until the server listens; any
        // other exception ends the retry at once.
        for (int tries = 1; ; tries++) {
            try {
                // Two concept topics with words and one with none; the base test expects the empty
                // one to be absent from topics.txt.
                post("{\"stage\":\"initilize\",\"name\":\"base\",\"topicNumber\":\"2\",\"iters\":\"20\",\"alpha\":\"1\",\"beta\":\"0.1\",\"gamma\":\"1\","
                        + "\"conceptWords\":{\"fruit\":\"apple,pear,kiwi\",\"empty\":\"\",\"vehicle\":\"car,truck\"}}");
                break;
            } catch (ConnectException notListeningYet) {
                if (tries == 100) {
                    throw notListeningYet;
                }
                Thread.sleep(100);
            }
        }
        awaitDone("base"); // kiwi is not in the vocabulary: skipped
    }

    static JSONObject post(String body) throws Exception {
        return post(body, 0);
    }

    /** Sends a request as a browser does: Host on the second line, the body pauseMs after the headers; returns the JSON answer. */
    static JSONObject post(String body, int pauseMs) throws Exception {
        try (Socket socket = new Socket("localhost", 8050)) {
            // A 10 s timeout makes a stalled server fail the read instead of hanging the test.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            // Content-Length counts UTF-8 bytes, not characters.
            String head = "POST / HTTP/1.1\r\nHost: localhost:8050\r\nContent-Type: application/json\r\nContent-Length: "
                    + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n";
            // With a pause, the headers go out alone and the body follows later, so the request
            // reaches the server in two parts.
            if (pauseMs > 0) {
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(pauseMs);
                head = "";
            }
            out.write((head + body).getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Reads until the server closes the connection.
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Takes the part after the first blank line; an empty body leaves no second part, so
            // this throws ArrayIndexOutOfBoundsException.
            return (JSONObject) new JSONParser().parse(response.split("\r\n\r\n")[1]);
        }
    }

    static double progress(String name, String iters) throws Exception {
        return (Double) post("{\"stage\":\"update progress bar\",\"name\":\"" + name + "\",\"iters\":\"" + iters + "\"}").get("progress");
    }

    static void awaitDone(String name) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 s, until progress is 90, then returns without
        // failing either way.
        for (int i = 0; i < 300 && progress(name, "20") != 90; i++) {
            Thread.sleep(100);
        }
    }

    /** topics.txt of a model: topic name -> its listed words, then its listed documents. */
    static Map<String, List<String>[]> topics(String name) throws Exception {
        Map<String, List<String>[]> topics = new HashMap<>();
        for (String line : Files.readAllLines(Path.of("temp", name, "topics.txt"))) {
            // A limit of -1 keeps a trailing empty documents field, so fields[2] exists for a
            // topic with no listed documents.
            String[] fields = line.split("\t", -1);
            topics.put(fields[0], new List[] {Arrays.asList(fields[1].split(",")), Arrays.asList(fields[2].split(","))});
        }
        return topics;
    }

    static Map<String, List<String>[]> refine(String current, String... history) throws Exception {
        // The history is sent as a JSON array of edit lines applied to base; the refined model is
        // saved under the name current.
        post("{\"stage\":\"refine model\",\"target\":\"base\",\"current\":\"" + current + "\",\"iters\":\"20\",\"refine_history\":"
                + JSONArray.toJSONString(Arrays.asList(history)) + "}");
        awaitDone(current);
        return topics(current);
    }

    @Test
    public void initializeSeedsEachConceptTopicAndSkipsAnEmptyOne() throws Exception {
        Map<String, List<String>[]> topics = topics("base");
        assertTrue(Files.exists(Path.of("temp/base/model.tmp")));
        assertEquals(List.of("apple", "pear", "banana"), topics.get("fruit")[0].subList(0, 3)); // banana: similar to apple
        // The sample corpus is expected to put documents 0 to 4 on fruit and 5 to 9 on vehicle.
        assertTrue(topics.get("fruit")[1].containsAll(List.of("0", "1", "2", "3", "4")));
        assertTrue(List.of("car", "truck").containsAll(topics.get("vehicle")[0].subList(0, 2)));
        assertTrue(topics.get("vehicle")[1].containsAll(List.of("5", "6", "7", "8", "9")));
        assertFalse(topics.containsKey("empty"));
        // A name with ../ must not create a directory beside temp; no progress is polled for it,
        // so a fixed sleep is used instead.
        post("{\"stage\":\"initilize\",\"name\":\"../outside\",\"topicNumber\":\"2\",\"iters\":\"20\",\"alpha\":\"1\",\"beta\":\"0.1\",\"gamma\":\"1\","
                + "\"conceptWords\":{\"fruit\":\"apple\"}}");
        Thread.sleep(2000); // long enough to train and save
        assertFalse(Files.exists(Path.of("outside")));
    }

    @Test
    public void progressIs90WhenDoneElseTheLastLoggedIteration() throws Exception {
        assertEquals(90.0, progress("base", "20"), 0);
        assertEquals(40.0, progress("no such model", "40"), 0); // every run here logs iter = 19 last
        // The same progress request, with the body sent 300 ms after the headers.
        assertEquals(90.0, (Double) post("{\"stage\":\"update progress bar\",\"name\":\"base\",\"iters\":\"20\"}", 300).get("progress"), 0);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> post("")); // no JSON: an empty answer, not a hang
    }

    @Test
    public void refineEditsWordsDocumentsAndNames() throws Exception {
        Map<String, List<String>[]> topics = refine("words", "Original", "DeleteWord: fruit.\"apple\"", "AddWords: fruit.\"juice\"",
                "DeleteDoc: fruit.\"0\"", "ReorderWords: vehicle.\"car,truck\"", "RenameTopic: \"vehicle\" -> \"transport\"");
        List<String> fruitWords = topics.get("fruit")[0];
        assertFalse(fruitWords.contains("apple"));
        assertTrue(fruitWords.subList(0, 3).contains("juice"));
        assertFalse(topics.get("fruit")[1].contains("0"));
        assertFalse(topics.containsKey("vehicle"));
        // ReorderWords swaps the two words' ranks, so truck now leads car.
        assertEquals(List.of("truck", "car"), topics.get("transport")[0].subList(0, 2));
    }

    @Test
    public void refineSplitsAndMergesTopics() throws Exception {
        // The split moves road and engine into a new topic, then the merge folds vehicle into
        // fruit.
        Map<String, List<String>[]> topics = refine("topics", "SplitTopic: vehicle.\"road,engine\"", "MergeTopics: fruit+vehicle");
        assertFalse(topics.containsKey("vehicle"));
        assertTrue(topics.get("fruit")[0].subList(0, 4).containsAll(List.of("apple", "pear", "car", "truck")));
        // The split-off topic has no given name, so it is found by its two top words.
        assertTrue(topics.values().stream().anyMatch(t -> t[0].subList(0, 2).containsAll(List.of("road", "engine"))));
    }

    @Test
    public void refineReadsAndWritesOnlyModelsUnderTemp() throws Exception {
        // A model copied outside temp must not be loaded when named through ../ as the target, and
        // a ../ name for current must not be written.
        Files.createDirectories(Path.of("copy"));
        Files.copy(Path.of("temp/base/model.tmp"), Path.of("copy/model.tmp"), StandardCopyOption.REPLACE_EXISTING);
        post("{\"stage\":\"refine model\",\"target\":\"../copy\",\"current\":\"fromCopy\",\"iters\":\"20\",\"refine_history\":[\"Original\"]}");
        post("{\"stage\":\"refine model\",\"target\":\"base\",\"current\":\"../copied\",\"iters\":\"20\",\"refine_history\":[\"Original\"]}");
        Thread.sleep(2000); // long enough to refine and save
        assertFalse(Files.exists(Path.of("temp/fromCopy")));
        assertFalse(Files.exists(Path.of("copied")));
    }
}
