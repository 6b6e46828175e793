/*
 * Runs a one-connection-at-a-time HTTP-style server on port 8050 that trains and refines QDTM
 * topic models. At startup, main loads a vocabulary, 300-dimensional word vectors and a pairwise
 * cosine similarity matrix into static fields, and every later model run shares them. Each
 * connection goes through handleClient, which parses the headers and a JSON body and branches on
 * its "stage" value. "initilize" and "refine model" start a background thread that trains a model
 * and serializes it under ./temp/<name>, while "update progress bar" estimates progress from files
 * on disk. Each reply that gets written is a JSON object with "finished" and "progress".
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.QDTM;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import utils.CLDACorpus;

public class Server {
    /**
     * Holds one entry per line of ./input/vobs.txt; its order fixes the row and column indices of
     * similarityMatrix.
     */
    protected static List<String> vocabulary;
	/**
	 * Maps each word to its 300-value vector; it is filled once in main and handed to every model
	 * through setEmbeddings.
	 */
	protected static HashMap<String, double[]> wordEmbeddings;
	/**
	 * similarityMatrix[i][j] is the cosine similarity of vocabulary words i and j, as built by
	 * loadSimilarityMatrix.
	 */
	protected static double similarityMatrix[][];

  /**
   * The loop runs over vectorA's length, so vectorB must be at least as long. Example: (1,0) and
   * (1,1) give a dot product of 1 and norms of 1 and √2, so the result is about 0.707; a zero
   * vector gives 0/0, which is NaN.
   */
  private static double cosineSimilarity(double[] vectorA, double[] vectorB) {
    double dotProduct = 0.0;
    double normA = 0.0;
    double normB = 0.0;
    for (int i = 0; i < vectorA.length; i++) {
        dotProduct += vectorA[i] * vectorB[i];
        normA += Math.pow(vectorA[i], 2);
        normB += Math.pow(vectorB[i], 2);
    }
    return dotProduct / (Math.sqrt(normA) * Math.sqrt(normB));
  }

  /**
   * Reads the file as UTF-8 and keeps each line verbatim as one entry, so empty lines and
   * duplicate words also take up an index.
   */
  private static List<String> loadVocabulary(String path) throws IOException{
    InputStream is = new FileInputStream(path);
    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    List<String> vocabulary = new ArrayList<>();
    String line = null;
    while ((line = br.readLine()) != null) {
        vocabulary.add(line);
    }
    br.close();
    return vocabulary;
  }

  /**
   * Expects each line to hold a word followed by 300 space-separated numbers. Lines with fewer
   * fields or with non-numeric values throw, the message is printed to stderr, and the line is
   * skipped; fields past the 300th are ignored, and a repeated word keeps its last vector.
   */
  private static HashMap<String, double[]> loadEmbeddings(String path) throws IOException{
    HashMap<String,double[]> wordEmbeddings = new HashMap<>();
    InputStream is = new FileInputStream(path);
    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    String line = null;
    while ((line = br.readLine()) != null) {
        try{
            String fields[] = line.split(" ");
            double vector[] = new double[300];
            for(int n = 0; n < 300; n++){
                vector[n] = Double.parseDouble(fields[n+1]);
            }
            wordEmbeddings.put(fields[0], vector);
        }catch(Exception e){
            System.err.println(e.getMessage() + "\n");
        }
    }
    br.close();
        return wordEmbeddings;
  }

  /**
   * Computes only the upper triangle (n ≥ i) and mirrors each score, which halves the cosine
   * calls. The diagonal is 1 even for words without a vector, and any pair missing a vector gets
   * 0. Memory grows with the square of the vocabulary size: 10,000 words need 100 million doubles,
   * about 800 MB.
   */
  private static double[][] loadSimilarityMatrix(HashMap<String, double[]> wordEmbeddings, List<String> vocabulary) throws IOException{
    int sizeOfVocabulary = vocabulary.size();
    double[][] similarityMatrix = new double[sizeOfVocabulary][sizeOfVocabulary];
    for(int i=0; i < sizeOfVocabulary; i++ ){
        for(int n=i; n < sizeOfVocabulary; n++){
            if(i == n){
                similarityMatrix[i][n] = 1;
                continue;
            }
            if(wordEmbeddings.get(vocabulary.get(i)) == null || wordEmbeddings.get(vocabulary.get(n)) == null){
                similarityMatrix[i][n] = 0.0;
                similarityMatrix[n][i] = 0.0;
            }else{
                double sim_score = cosineSimilarity(wordEmbeddings.get(vocabulary.get(i)), wordEmbeddings.get(vocabulary.get(n)));
                similarityMatrix[i][n] = sim_score;
                similarityMatrix[n][i] = sim_score;   
            }
        }
    }
    return similarityMatrix;
  }

	/**
	 * Normalizes ./temp/<name> and requires the result to stay under ./temp. Example: "../x"
	 * normalizes to "x", which does not start with "temp", so it throws. Each worker thread calls
	 * this before touching files, so a rejected name stops only that thread; the client still gets
	 * its reply.
	 */
	private static void checkInTemp(String name) throws IOException {
		if (!Path.of("./temp/" + name).normalize().startsWith(Path.of("./temp").normalize())) {
			throw new IOException("model name leaves ./temp: " + name);
		}
	}

	/**
	 * Scans every live thread known to getAllStackTraces and returns the first whose name matches
	 * exactly, or null if none does.
	 */
	private static Thread getThreadByName(String threadName) {
	    for (Thread t : Thread.getAllStackTraces().keySet()) {
	        if (t.getName().equals(threadName)) return t;
	    }
	    return null;
	}


    /**
     * Runs on the accepting thread, so the next client waits until this returns; long training
     * work is therefore handed to separate threads and the reply goes back at once.
     */
    private static void handleClient(Socket socket) {
        try{
        	InputStream input = socket.getInputStream();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
	        StringBuilder requestBuilder = new StringBuilder();
	        String line = null;
	        int contentLength = 0;
	        // Header lines are read up to the blank line. If the stream ends first, readLine
	        // returns null and the resulting exception falls to the generic catch, so no reply is
	        // written.
	        while (!(line = reader.readLine()).isEmpty()) {
	        	requestBuilder.append(line + "\r\n");
	        	// "content-length:" has 15 characters, so substring(15) leaves the number;
	        	// "Content-Length: 42" yields 42.
	        	if (line.toLowerCase().startsWith("content-length:")) contentLength = Integer.parseInt(line.substring(15).strip());
	        }
	        StringBuilder payload = new StringBuilder();
	        // Keeps reading characters while data is buffered or while the byte count of the text
	        // read so far, in the platform encoding, is below Content-Length. The 5000 ms timeout
	        // set in main bounds a stalled read.
	        while (reader.ready() || payload.toString().getBytes().length < contentLength) {
	            payload.append((char) reader.read());
	        }
	        String request = requestBuilder.toString();
	        String[] requestsLines = request.split("\r\n");
	        // A request line such as "POST /run HTTP/1.1" splits into method, path and version;
	        // the host is taken as the second token of the second line.
	        String[] requestLine = requestsLines[0].split(" ");
	        String method = requestLine[0];
	        String path = requestLine[1];
	        String version = requestLine[2];
	        String host = requestsLines[1].split(" ")[1];
	        List<String> headers = new ArrayList<>();
	        for (int h = 2; h < requestsLines.length; h++) {
	            String header = requestsLines[h];
	            
	            headers.add(header);
	        }
	        String accessLog = String.format("Client %s, method %s, path %s", socket.toString(), method, path);
	        System.out.println(accessLog);
	        JSONParser parser = new JSONParser();
	        // The body must be a JSON object. Anything else fails the cast or the parse, lands in
	        // the generic catch, and gets no reply.
	        JSONObject parsed = (JSONObject) parser.parse(payload.toString());
	        System.out.println("Payload data is: " + parsed.toString());
			// progress stays 0 unless the progress branch sets it, and finished is true only when
			// progress equals exactly 100.
			Boolean finished = false;
			double progress = 0;
	        String model_name = (String) parsed.get("name");
	        // The stage value must equal "initilize" as spelled here.
	        if(parsed.get("stage").equals("initilize")){
      			Iterator iterator = parsed.keySet().iterator();
	   			while(iterator.hasNext()) {
			       String key = (String) iterator.next();
			       System.out.println(key + ": " + parsed.get(key));
			    }
		    	// conceptWords is expected to be a JSON object mapping a topic label to a
		    	// comma-separated string of seed words; json-simple's JSONObject is a HashMap,
		    	// which is why the cast works.
		    	HashMap<String,String> concepts = new HashMap<String,String>((HashMap<String,String>) parsed.get("conceptWords"));
				// The numeric parameters arrive as JSON strings, not numbers, and are parsed here,
				// so a numeric JSON value fails the String cast.
				int topicNum = Integer.parseInt((String) parsed.get("topicNumber"));
				int iters = Integer.parseInt((String) parsed.get("iters"));
				double beta =  Double.parseDouble((String) parsed.get("beta"));
				double gamma =  Double.parseDouble((String) parsed.get("gamma"));
				double alpha =  Double.parseDouble((String) parsed.get("alpha"));
				System.out.println(topicNum + " " + beta + " " + gamma + " " + alpha);
				System.out.println(concepts);
	    		Thread thread = new Thread("initilization") {
			    	public void run(){
			        	try {
			        		checkInTemp(model_name);
			        		System.out.println("Thread Running");
			        		// Re-reads the vocabulary file inside the thread instead of using the
			        		// static list, so any change to the file since startup is picked up
			        		// here.
			        		InputStream is = new FileInputStream("./input/vobs.txt");
							BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
							List<String> vocabulary = new ArrayList<>();
							String line = null;
							while ((line = br.readLine()) != null) {
							    vocabulary.add(line);
							}
							br.close();
			                System.out.println("model initialization...");
			            	QDTM hdp = new QDTM();
			            	CLDACorpus corpus = new CLDACorpus(new FileInputStream("./input/input.txt"));
			            	hdp.beta = beta;
			            	hdp.gamma = gamma;
			            	hdp.alpha = alpha;
			            	// The shared embeddings and matrix are attached before documents and
			            	// seed words are added.
			            	hdp.setEmbeddings(wordEmbeddings, similarityMatrix);
			            	hdp.addInstances(corpus.getDocuments(),0, topicNum, vocabulary);
			            	int k=0;
			            	// Seeds topics 0, 1, 2… in the map's key order and skips labels with
			            	// an empty word list, so the indices stay contiguous. For
			            	// {"a":"x,y","b":"","c":"z"}, two topics are seeded and renamed "a"
			            	// and "c", in whatever order the map yields them.
			            	for (String key: concepts.keySet()){
		    					if(concepts.get(key).length()>0){
		    						hdp.addWords(k, concepts.get(key).split(","));
		    						hdp.renameTopic(k, key);
		    						k++;
		    					}
				            }
			            	System.out.println("sizeOfVocabulary = " + hdp.getSizeOfVocabulary());
			            	System.out.println("totalNumberOfWords = " + hdp.getTotalNumberOfWords());
			            	System.out.println("NumberOfDocs = "+corpus.getDocuments().length);	
			            	//Run hdp sampler
			            	hdp.run(0,iters, System.out);
			                File theDir = new File("./temp/"+model_name);
			                if (!theDir.exists()){
			                    theDir.mkdirs();
			                }

			                FileOutputStream fileOut = new FileOutputStream("./temp/"+ model_name + "/model.tmp");
			                ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
			                // The embeddings are cleared before serialization so model.tmp does
			                // not carry them; the refine branch reattaches the shared ones after
			                // reading.
			                hdp.clearEmbeddings();
			                objectOut.writeObject(hdp);
			                objectOut.close();
			                hdp.writeToFile("./temp/"+model_name);
			                System.out.println("The model was succesfully written to a file");
			        	}
			            catch (IOException ex) {
			                System.out.println("Server exception: " + ex.getMessage());
			                ex.printStackTrace();
			            }
				    }
				};
				// Deleting the previous log before the thread starts keeps the progress branch
				// from reading iteration counts from an earlier run.
				File file = new File("./temp.log");
				file.delete();
				thread.start();
	    	}else if(parsed.get("stage").equals("update progress bar")){
				int iters = Integer.parseInt((String) parsed.get("iters"));
				// If ./temp/<name>/done.txt exists, progress is reported as 90 and the log is not
				// read.
				File tempFile = new File("./temp/"+model_name+"/done.txt");
				boolean exists = tempFile.exists();
				if(exists){
					progress = 90;
				}else{
					tempFile = new File("./temp.log");
					exists = tempFile.exists();
					if(exists){
						FileInputStream fstream = new FileInputStream("./temp.log");
					    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
					    String strLine;
					    StringBuilder logBuilder = new StringBuilder();
					    while ((strLine = br.readLine()) != null)   {
					        logBuilder.append(strLine + "\n");
					    }
					    fstream.close();
						// Collects every <message>…</message> span; matching is non-greedy, and
						// since "." does not cross newlines, each span lies on one line. Only the
						// last span is searched for its iteration number.
						Pattern pattern = Pattern.compile("<message>.*?</message>", Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(logBuilder.toString());
						List<String> allMatches = new ArrayList<>();
						while (matcher.find()) {
							allMatches.add(matcher.group());
						}
						if(allMatches.size()>0){
						    pattern = Pattern.compile("iter = (\\d+)", Pattern.CASE_INSENSITIVE);
						    matcher = pattern.matcher(allMatches.get(allMatches.size()-1));
						    if (matcher.find())
							{
							    // Maps the zero-based iteration to a share of 80. Example: "iter =
							    // 49" with iters = 100 gives 80 × 50 / 100 = 40, and the final
							    // iteration gives 80.
							    progress = 80 *((Double.parseDouble(matcher.group(1))+1)/iters);
						     	System.out.println("progress: " + progress);
							}
						}
					}
		        }
			}else if(parsed.get("stage").equals("refine model")){
				// Reads the model saved under target, replays the refinement history, resamples,
				// and saves the result under current, leaving target's files as they were.
				int iters = Integer.parseInt((String) parsed.get("iters"));
				String current = (String)parsed.get("current");
				String target = (String)parsed.get("target");
				ArrayList<String>refine_history = new ArrayList<String>();
				// Each history entry is a string of the form "Step: content"; a missing array
				// means no refinements.
				JSONArray jArray = (JSONArray) parsed.get("refine_history");
		        if (jArray != null) {
		            for (int z=0;z<jArray.size();z++){
		            	refine_history.add((String)jArray.get(z));
		            } 
		        }
	            Thread thread = new Thread("refienment") {
			    	public void run(){
			        	try {
			        		checkInTemp(target);
			        		checkInTemp(current);
			        		FileInputStream fileIn = new FileInputStream("./temp/"+target+"/model.tmp");
			                ObjectInputStream objectIn = new ObjectInputStream(fileIn);
			                // The filter admits only classes in models.*, java.util.* and
			                // java.lang.*; "!*" rejects all others, which makes readObject throw.
			                objectIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter("models.*;java.util.*;java.lang.*;!*"));
			               	QDTM hdp = (QDTM) objectIn.readObject();
			               	hdp.setEmbeddings(wordEmbeddings, similarityMatrix);
              				System.out.println("The model has been read from the file './temp/"+target+"/model.tmp'");
			               	objectIn.close();
			               	System.out.println(target);
			               	// Topic names are captured once, before the loop. A rename inside the
			               	// loop does not update this list, so later steps resolve names as they
			               	// stood before the loop.
			               	List<String> nameList = Arrays.asList(hdp.getTopicNames());
				        	for(String refinement: refine_history){
				        		if(refinement.equals("Original")){
		        					continue;
		        				}
		        				System.out.println(refinement);
				            	// Only the text between the first and second colons becomes the
				            	// content.
				            	String step = refinement.split(":")[0].strip();
			        			String content = refinement.split(":")[1].strip();
			        			switch (step) {
			        				case "DeleteDoc":
			        					// Content looks like "Label.w1,w2". The part before the
			        					// first "." is looked up as a topic name; if it is absent,
			        					// "topic 3" becomes index 2. Quotes are stripped from the
			        					// comma-separated list.
			        					int topicIndex = nameList.indexOf(content.split("\\.")[0]);
			        					if(topicIndex == -1){
			        						topicIndex = Integer.parseInt(content.split("\\.")[0].replaceAll("topic ", "")) -1;
			        					}
			        					String[] docs = content.split("\\.")[1].strip().replaceAll("\"","").split(",");
			        					hdp.removeDocuments(topicIndex, docs);
			        					break;
			        				case "DeleteWord":
			        					topicIndex = nameList.indexOf(content.split("\\.")[0]);
			        					if(topicIndex == -1){
			        						topicIndex = Integer.parseInt(content.split("\\.")[0].replaceAll("topic ", "")) -1;
			        					}
			        					String[] words = content.split("\\.")[1].strip().replaceAll("\"","").split(",");
			        					hdp.removeWords(topicIndex, words);
			        					break;
									case "ReorderWords":
										topicIndex = nameList.indexOf(content.split("\\.")[0]);
			        					if(topicIndex == -1){
			        						topicIndex = Integer.parseInt(content.split("\\.")[0].replaceAll("topic ", "")) -1;
			        					}
			        					words = content.split("\\.")[1].strip().replaceAll("\"","").split(",");
			        					// Only the first two listed words are swapped; any further
			        					// words are ignored.
			        					hdp.swapWords(topicIndex, words[0], words[1]);
			        					break;
			        				case "SplitTopic":
			        					topicIndex = nameList.indexOf(content.split("\\.")[0]);
			        					if(topicIndex == -1){
			        						topicIndex = Integer.parseInt(content.split("\\.")[0].replaceAll("topic ", "")) -1;
			        					}
			        					words = content.split("\\.")[1].strip().replaceAll("\"","").split(",");
			        					hdp.splitTopics(topicIndex, words);
			        					break;
			        				case "RenameTopic":
		        						// The content has the form "old -> new"; quotes and
		        						// surrounding spaces are removed from both sides.
		        						topicIndex = nameList.indexOf(content.split("->")[0].replaceAll("\"","").strip());
			        					if(topicIndex == -1){
			        						topicIndex = Integer.parseInt(content.split("->")[0].replaceAll("\"","").strip().replaceAll("topic ", "")) -1;
			        					}
			        					String newName = content.split("->")[1].replaceAll("\"","").strip();
			        					hdp.renameTopic(topicIndex, newName);
			        					break;
			        				case "AddWords":
			        					topicIndex = nameList.indexOf(content.split("\\.")[0]);
			        					if(topicIndex == -1){
			        						topicIndex = Integer.parseInt(content.split("\\.")[0].replaceAll("topic ", "")) -1;
			        					}
			        					words = content.split("\\.")[1].strip().replaceAll("\"","").split(",");
			        					hdp.addWords(topicIndex, words);
			        					break;
		        					case "MergeTopics":
		        						// Example: "Sports+topic 2" becomes {"0","1"} if "Sports"
		        						// is topic 0. Each entry is turned into an index string
		        						// before mergeTopics is called.
		        						String[] topicsList = content.strip().split("\\+");
		        						for(int i = 0; i < topicsList.length; i++){
		        							//check if name appears
		        							topicIndex = nameList.indexOf(topicsList[i]);
		        							if(topicIndex != -1){
		        								topicsList[i] = String.valueOf(topicIndex);
		        							}
		        							else{    //name not found check in conventional method
		        								topicsList[i] = String.valueOf(Integer.parseInt(topicsList[i].replaceAll("topic ", "")) - 1);
		        							}
		        						} 
			        					hdp.mergeTopics(topicsList);
			        					break;
									// Unknown steps are reported and skipped, so the remaining
									// history still applies.
									default:
			        					System.out.println("no refienments added");
			        					break;
			        			}
			        		} 
				            hdp.run(0, iters, System.out);
				            File theDir = new File("./temp/"+current);
				            if (!theDir.exists()){
			             		theDir.mkdirs();
			                }
				            FileOutputStream fileOut = new FileOutputStream("./temp/"+current+"/model.tmp");
			                ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
			                hdp.clearEmbeddings();
			                objectOut.writeObject(hdp);
			                objectOut.close();
			                hdp.writeToFile("./temp/"+current);
			                System.out.println("The model was succesfully written to a file");
				        } 
			            catch (Exception ex) {
			                System.out.println("Server exception: " + ex.getMessage());
			                ex.printStackTrace();
			            }
				    }
				};
				// Every handler on the QDTM class logger is closed before ./temp.log is deleted
				// and the new thread starts.
				Logger LOGGER = Logger.getLogger(QDTM.class.getName());		        
		        for(Handler h: LOGGER.getHandlers())
		        {
		            h.close();
		        }
		        File file = new File("./temp.log");
				file.delete();
				thread.start();
			}
	        // Every reply is a 200 status with JSON content and a CORS header allowing any origin,
	        // even when a worker thread later fails.
	        OutputStream clientOutput = socket.getOutputStream();
	        clientOutput.write("HTTP/1.1 200 OK\r\n".getBytes());
	        clientOutput.write("Content-Type: application/json\r\n".getBytes());
			clientOutput.write("Access-Control-Allow-Origin: *\r\n".getBytes());
	        clientOutput.write("\r\n".getBytes());
			JSONObject meta = new JSONObject();
			finished = progress==100;
	        meta.put("finished", finished);
	        meta.put("progress", progress);
	        clientOutput.write(meta.toString().getBytes());
	        clientOutput.write("\r\n\r\n".getBytes());
	        clientOutput.flush();
	        socket.close();
        }
        catch (IOException ex) {
            System.out.println("Server exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        catch(Exception err){
        	err.printStackTrace();
        }
    }

    /**
     * Loads all shared data before accepting any connection, then serves clients one at a time
     * without stopping.
     */
    public static void main(String[] args) {
        int port = 8050;
        try (ServerSocket serverSocket = new ServerSocket(port)) {
			System.out.println("load word embeddings");
			vocabulary = loadVocabulary("./input/vobs.txt");
			wordEmbeddings = loadEmbeddings("./glove_embedding/glove.6B.300d.txt");
			similarityMatrix = loadSimilarityMatrix(wordEmbeddings, vocabulary);
			System.out.println("done");
            System.out.println("Server is listening on port " + port);
            while (true) {
                Socket socket = serverSocket.accept();
                System.out.println("New client connected");
                // A read that blocks past 5000 ms throws SocketTimeoutException, which
                // handleClient catches as an IOException.
                socket.setSoTimeout(5000);
                handleClient(socket);
                // handleClient closes the socket on success, and a second close has no effect;
                // this call also covers the paths that exit without closing it.
                socket.close();
			}
        }
        catch (IOException ex) {
            System.out.println("Server exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }


}
