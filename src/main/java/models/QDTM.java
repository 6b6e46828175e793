/*
 * Fits a topic model to word-id documents by Gibbs sampling and lets a caller edit it between
 * runs. addInstances must come first: it stores the documents, creates the starting topics and
 * assigns each token to one of them at random. run then resamples every token per iteration, drops
 * unnamed empty topics and recomputes the top-level shares. The edit methods change per-topic
 * weights, barred documents or token assignments, so the next run samples under them. The state
 * they all share is the token-to-topic array z and each topic's counts, which count keeps in step
 * with z.
 */
package models;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.IntPredicate;
import java.util.function.IntToDoubleFunction;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Concept-driven topic model: a hierarchical Dirichlet process topic model
 * (direct assignment Gibbs sampler) whose topics carry a weight per vocabulary
 * word, raised for concept words and their neighbours in the embedding space.
 */
public class QDTM implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Dirichlet concentrations set by the caller before sampling: alpha scales each document's
     * draw from the top-level shares, beta smooths word counts, and gamma is the top-level mass
     * kept for a new topic.
     */
    public double alpha, beta, gamma;

    /**
     * Word-to-word similarity indexed by vocabulary id; addWords reads it, so setEmbeddings must
     * come before any addWords or splitTopics, else they throw a NullPointerException.
     */
    private double[][] similarity;
    private List<String> vocabulary;
    /**
     * Sizes each topic's word arrays and enters the smoothing term V * beta.
     */
    private int V;
    private int[][] docs;
    /**
     * Topic of each token, same shape as docs; every entry is counted once in its topic's nw, nd
     * and n.
     */
    private Topic[][] z;
    private List<Topic> topics = new ArrayList<>();
    /**
     * Top-level share of a not-yet-created topic; it is 0 until updateTopLevel first runs, so the
     * topics made by addInstances start with b = 0.
     */
    private double bNew;
    private final Random random = new Random();

    /**
     * One topic's statistics: nw counts its tokens per word id, nd counts them per document, n
     * counts them in total; weight scales each word's score, removed bars documents, b is its
     * top-level share, and a null name lets run drop it once it is empty.
     */
    private static class Topic implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        int[] nw, nd;
        double[] weight;
        boolean[] removed;
        int n;
        double b;

        /**
         * Weighted, smoothed word count; a weight of 0 zeroes the word here whatever its count.
         */
        double score(int w, double beta) {
            return weight[w] * (nw[w] + beta);
        }
    }

    public void setEmbeddings(HashMap<String, double[]> wordEmbeddings, double[][] similarity) {
        this.similarity = similarity;
    }

    public void clearEmbeddings() {
        similarity = null;
    }

    /**
     * docs and V are set before any newTopic, which sizes its arrays from them; topicNum must be
     * positive, because random.nextInt(0) throws as soon as there is a token.
     */
    public void addInstances(int[][] documents, int V, int topicNum, List<String> vocabulary) {
        this.docs = documents;
        this.vocabulary = vocabulary;
        // A V of 0 falls back to the vocabulary size.
        this.V = V == 0 ? vocabulary.size() : V;
        z = new Topic[docs.length][];
        for (int k = 0; k < topicNum; k++) {
            newTopic();
        }
        for (int d = 0; d < docs.length; d++) {
            z[d] = new Topic[docs[d].length];
            for (int i = 0; i < docs[d].length; i++) {
                z[d][i] = topics.get(random.nextInt(topicNum));
                count(d, i, 1);
            }
        }
        updateTopLevel();
    }

    public int getSizeOfVocabulary() {
        return V;
    }

    public int getTotalNumberOfWords() {
        return Arrays.stream(docs).mapToInt(doc -> doc.length).sum();
    }

    /**
     * Each iteration resamples every token in document order, then prunes topics and refreshes the
     * shares. It prints "iter = n" both to log and to a file logger at ./temp.log, and that
     * handler is detached after the loop.
     */
    public void run(int firstIter, int lastIter, PrintStream log) throws IOException {
        Logger logger = Logger.getLogger(QDTM.class.getName());
        FileHandler handler = new FileHandler("./temp.log");
        logger.addHandler(handler);
        for (int iter = firstIter; iter < lastIter; iter++) {
            for (int d = 0; d < docs.length; d++) {
                for (int i = 0; i < docs[d].length; i++) {
                    sample(d, i);
                }
            }
            // A named topic stays even with no tokens; removing a topic shifts the indices of the
            // later ones, and the edit methods address topics by index.
            topics.removeIf(t -> t.name == null && t.n == 0);
            updateTopLevel();
            log.println("iter = " + iter);
            logger.info("iter = " + iter);
        }
        handler.close();
        logger.removeHandler(handler);
    }

    /**
     * The token is taken off its topic first, so the probabilities use counts without it; it is
     * then added to whichever topic is drawn.
     */
    private void sample(int d, int i) {
        int w = docs[d][i];
        count(d, i, -1);
        double[] p = new double[topics.size() + 1];
        double sum = 0;
        // topic k: (document's count on k + alpha b_k) times k's weighted, beta-smoothed share of the word
        for (int k = 0; k < topics.size(); k++) {
            Topic t = topics.get(k);
            // A document barred from topic k adds no mass here, so p[k] equals the previous
            // cumulative value and the draw below can never stop at k.
            if (!t.removed[d]) {
                sum += (t.nd[d] + alpha * t.b) * t.score(w, beta) / (t.n + V * beta);
            }
            p[k] = sum;
        }
        // The last slot adds the new-topic mass: alpha * bNew times a uniform word probability of
        // 1/V.
        p[topics.size()] = sum + alpha * bNew / V;
        double u = random.nextDouble() * p[topics.size()];
        int k = 0;
        // Inverse-CDF draw over the cumulative p. For p = {2, 2, 5} and u = 3, indices 0 and 1 are
        // passed because 2 <= 3, and k = 2.
        while (p[k] <= u) {
            k++;
        }
        // Index topics.size() creates a topic; newTopic appends it, so it sits at exactly that
        // index.
        z[d][i] = k < topics.size() ? topics.get(k) : newTopic();
        count(d, i, 1);
    }

    /** b_k in proportion to the documents using topic k, b_new to gamma. */
    private void updateTopLevel() {
        // With gamma = 1 and two topics used in 3 and 1 documents, total is 5, so b = 0.6 and 0.2
        // and bNew = 0.2.
        double total = gamma;
        for (Topic t : topics) {
            // Counts the documents with at least one token on t, not the tokens.
            t.b = Arrays.stream(t.nd).filter(n -> n > 0).count();
            total += t.b;
        }
        for (Topic t : topics) {
            t.b /= total;
        }
        bNew = gamma / total;
    }

    /**
     * Starts with every weight 1 and no barred document, with arrays sized by the current V and
     * document count.
     */
    private Topic newTopic() {
        Topic t = new Topic();
        t.nw = new int[V];
        t.nd = new int[docs.length];
        t.weight = new double[V];
        Arrays.fill(t.weight, 1);
        t.removed = new boolean[docs.length];
        t.b = bNew;
        topics.add(t);
        return t;
    }

    /**
     * delta is +1 or -1; calling it with -1 before z[d][i] changes and +1 after keeps the counts
     * equal to z.
     */
    private void count(int d, int i, int delta) {
        Topic t = z[d][i];
        int w = docs[d][i];
        t.nw[w] += delta;
        t.nd[d] += delta;
        t.n += delta;
    }

    private void move(int d, int i, Topic to) {
        count(d, i, -1);
        z[d][i] = to;
        count(d, i, 1);
    }

    /**
     * from.contains compares Topic objects by identity, because Topic does not override equals.
     */
    private void moveTokens(List<Topic> from, IntPredicate word, Topic to) {
        for (int d = 0; d < docs.length; d++) {
            for (int i = 0; i < docs[d].length; i++) {
                if (from.contains(z[d][i]) && word.test(docs[d][i])) {
                    move(d, i, to);
                }
            }
        }
    }

    /** The vocabulary ids of the given words; a word not in the vocabulary is skipped. */
    private int[] ids(String[] words) {
        // Each word is stripped before lookup; a repeated word yields its id twice.
        return Arrays.stream(words).mapToInt(word -> vocabulary.indexOf(word.strip())).filter(w -> w >= 0).toArray();
    }

    /**
     * Indices past the end create topics first, so k may name a topic that does not exist yet.
     */
    public void addWords(int k, String[] words) {
        while (topics.size() <= k) {
            newTopic();
        }
        Topic t = topics.get(k);
        for (int w : ids(words)) {
            // a word's similarity to itself is 1: it gets 10, its neighbours 10 times their similarity
            for (int v = 0; v < V; v++) {
                // Only neighbours with a similarity of at least 0.5 are raised, so 0.7 gives
                // weight 7; max keeps a higher weight set by an earlier word.
                if (similarity[w][v] >= 0.5) {
                    t.weight[v] = Math.max(t.weight[v], 10 * similarity[w][v]);
                }
            }
        }
    }

    public void renameTopic(int k, String name) {
        topics.get(k).name = name;
    }

    public String[] getTopicNames() {
        return IntStream.range(0, topics.size())
                .mapToObj(k -> topics.get(k).name != null ? topics.get(k).name : "topic " + (k + 1))
                .toArray(String[]::new);
    }

    public void removeWords(int k, String[] words) {
        for (int w : ids(words)) {
            // A weight of 0 gives the word no sampling mass in topic k and hides it from
            // writeToFile's word list.
            topics.get(k).weight[w] = 0;
        }
    }

    /**
     * Documents arrive as index strings; the flag only blocks future draws onto k, and tokens
     * already on k stay there until they are resampled.
     */
    public void removeDocuments(int k, String[] documents) {
        for (String d : documents) {
            topics.get(k).removed[Integer.parseInt(d.strip())] = true;
        }
    }

    /**
     * Sets the two weights so that, at the current counts, x takes y's score and y takes x's. With
     * nw[x] = 9, nw[y] = 1, beta = 0.1 and weights 1 and 10, the scores are 9.1 and 11 and the new
     * weights are 11 / 9.1 ≈ 1.21 and 9.1 / 1.1 ≈ 8.27. A word outside the vocabulary gives index
     * -1, which throws.
     */
    public void swapWords(int k, String a, String b) {
        Topic t = topics.get(k);
        int x = vocabulary.indexOf(a.strip()), y = vocabulary.indexOf(b.strip());
        double scoreX = t.score(x, beta), scoreY = t.score(y, beta);
        t.weight[x] = scoreY / (t.nw[x] + beta);
        t.weight[y] = scoreX / (t.nw[y] + beta);
    }

    public void splitTopics(int k, String[] words) {
        int[] ids = ids(words);
        // newTopic() is evaluated before moveTokens runs, so the split-off topic is last in topics
        // and the next line reaches it as topics.size() - 1; the words are then raised there and
        // zeroed in topic k.
        moveTokens(List.of(topics.get(k)), w -> Arrays.stream(ids).anyMatch(id -> id == w), newTopic());
        addWords(topics.size() - 1, words);
        removeWords(k, words);
    }

    public void mergeTopics(String[] topicIndices) {
        // The first index is the target. The others are resolved to objects before any removal,
        // because each removal shifts the indices; the merged weights keep the larger value of
        // each pair.
        Topic into = topics.get(Integer.parseInt(topicIndices[0]));
        List<Topic> others = Arrays.stream(topicIndices).skip(1)
                .map(k -> topics.get(Integer.parseInt(k))).collect(Collectors.toList());
        moveTokens(others, w -> true, into);
        for (Topic t : others) {
            for (int w = 0; w < V; w++) {
                into.weight[w] = Math.max(into.weight[w], t.weight[w]);
            }
            topics.remove(t);
        }
    }

    /** Writes dir/topics.txt: a topic a line, its name, its 10 heaviest words and its 10 top documents; then dir/done.txt. */
    public void writeToFile(String dir) throws IOException {
        PrintWriter out = new PrintWriter(new File(dir, "topics.txt"), "UTF-8");
        String[] names = getTopicNames();
        for (int k = 0; k < topics.size(); k++) {
            Topic t = topics.get(k);
            // Words with weight 0 are left out; the rest are ranked by score.
            String words = top(V, w -> t.weight[w] > 0, w -> t.score(w, beta))
                    .mapToObj(vocabulary::get).collect(Collectors.joining(","));
            // Documents rank by the share of their tokens that sit on t; nd > 0 implies a
            // non-empty document, so the divisor is positive.
            String documents = top(docs.length, d -> !t.removed[d] && t.nd[d] > 0, d -> (double) t.nd[d] / docs[d].length)
                    .mapToObj(String::valueOf).collect(Collectors.joining(","));
            out.println(names[k] + "\t" + words + "\t" + documents);
        }
        out.close();
        // done.txt is created only after topics.txt has been closed.
        new File(dir, "done.txt").createNewFile();
    }

    /**
     * Returns up to 10 indices that pass keep, highest by first; the stable sort keeps ascending
     * index order among ties.
     */
    private static IntStream top(int n, IntPredicate keep, IntToDoubleFunction by) {
        return IntStream.range(0, n).filter(keep).boxed()
                .sorted(Comparator.comparingDouble(i -> -by.applyAsDouble(i))).limit(10).mapToInt(i -> i);
    }
}
