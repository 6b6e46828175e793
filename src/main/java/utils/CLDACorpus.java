package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/** A corpus in LDA-C format: a document a line, "M id:count id:count ...". */
public class CLDACorpus {
    private final int[][] documents;

    public CLDACorpus(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        List<int[]> documents = new ArrayList<>();
        String line = null;
        while ((line = br.readLine()) != null) {
            // The first field, the number of distinct terms, is not used; only fields from index 1
            // on are read.
            String[] fields = line.trim().split("\\s+");
            documents.add(IntStream.range(1, fields.length).flatMap(f -> {
                String[] pair = fields[f].split(":");
                // Each id:count pair expands to count copies of id, so "2 3:2 7:1" gives {3, 3,
                // 7}. A blank line gives an empty document.
                return IntStream.generate(() -> Integer.parseInt(pair[0])).limit(Integer.parseInt(pair[1]));
            }).toArray());
        }
        br.close();
        this.documents = documents.toArray(new int[0][]);
    }

    /** Each document's word ids, each id repeated as often as it occurs. */
    public int[][] getDocuments() {
        return documents;
    }
}
