/*
 * Command-line load tool that fetches web pages and records, for each URL, how many times it
 * loaded and its total load time. With --urls it reads each URL listed in a file once. With --url
 * it walks at random from a start page, parsing each page's links, following one of them and
 * backing up when a page yields none. Every fetch goes through read, which updates statsByURL and
 * totalCount and may exit the process at the --count limit; a shutdown hook then prints the
 * slowest URLs.
 */
package ca.pelvirex.web.test;

import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.Argument;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentException;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.spec.argument.IntegerArgument;
import ca.pelvirex.java.text.ParseContext;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.xml.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StressBot extends Application {
    private static Logger log;

    static {
        mainClass = StressBot.class;
        log = LogManager.declareLogger();
    }
    private Argument urlsFileArg;
    private Argument urlArg;

    private Argument spanDomainsArg;

    /**
     * Runs as a shutdown hook, so it prints both after System.exit in read and after run returns,
     * listing at most 100 URLs by average load time.
     */
    public class StatsDumperThread extends Thread {
        @Override
        public void run() {
            System.out.println("Stopped after loading "+totalCount+" URLs");
            // Slowest first.
            List<URLStats> statsByLoadTime = new ArrayList<URLStats>(statsByURL.values());
            statsByLoadTime.sort((a, b) -> Long.compare(b.getAverageLoadTime(), a.getAverageLoadTime()));
            // dumpCount is the smaller of 100 and the number of URLs, so with 40 URLs all 40 are
            // printed.
            int dumpCount = 100;
            if(statsByLoadTime.size() < 100) {
                dumpCount = statsByLoadTime.size();
            }
            System.out.println("Top "+dumpCount+" URLs by load time:");
            int pos = 0;
            for(URLStats stats : statsByLoadTime) {
                if(++pos > dumpCount) {
                    break;
                }
                // Positions are padded to the digit count of dumpCount, so with 100 rows position
                // 7 lines up under 100.
                System.out.println(TextUtil.padLeft(""+pos,(""+dumpCount).length())+" "+stats);
            }
        }
    }

    /**
     * Running totals for one URL, created by read before each fetch and updated only when that
     * fetch succeeds.
     */
    public class URLStats {
        public int loadCount;
        public long totalLoadTime;
        public final URL url;

        public URLStats(URL currURL) {
            this.url = currURL;
        }

        public long getAverageLoadTime() {
            // With 3 loads totalling 500 ms this gives 166. A URL whose fetches all failed has
            // loadCount 0, so 0.0/0 is NaN and the long cast gives 0, which makes such URLs sort
            // last.
            return (long) (((double)totalLoadTime) / loadCount);
        }

        @Override
        public String toString() {
            return "Load count: "+TextUtil.pad(""+loadCount,(""+totalCount).length())+
                " avg load time: "+TextUtil.pad(""+getAverageLoadTime(),4)+" ms"+
                " url: "+url;
        }
    }

    /**
     * Kept false, so addHREF accepts a link only when its host passes the containment test.
     */
    private final boolean anywhere = false;
    private final Map<URL,URLStats> statsByURL = new HashMap<URL,URLStats>();
    private IntegerArgument countArg;
    /**
     * A value of -1 means no --count limit; run sets it from --count before any fetch.
     */
    private int stopAfter = -1;
    private int totalCount;

    public StressBot() {
        super("Spiders a web site, keeping statistics");
    }

    /**
     * Returns null for an empty list. Math.random lies in [0,1), so the scaled value floors to an
     * index from 0 to size-1: with 3 items and 0.7, 2.1 gives index 2.
     */
    private <E>E chooseRandomFrom(List<E> items) {
        if(items.isEmpty()) {
            return null;
        }
        if(items.size() == 1) {
            return items.get(0);
        }
        double rdm = Math.random();
        double count = items.size();
        double frac = rdm * count;
        int pos = (int) frac;
        System.out.println("Chose the "+pos+"th of "+items.size());
        return items.get(pos);
    }

    /**
     * Resolves href against currURL and appends it to urls unless it is null, uses a non-http
     * scheme, is a duplicate, is malformed, or is off-host.
     */
    private void addHREF(List<URL> urls,URL currURL,String href) {
        if(href != null) {
            // Hrefs naming a scheme other than "http" in any case (mailto:, javascript:) return
            // here; relative links are kept and resolved against currURL.
            if(href.matches("(?i)[a-z][a-z0-9+.-]*:.*") && !href.toUpperCase().startsWith("HTTP")) {
                return;
            }
            // Drops the fragment, so page#top and page resolve to the same URL and are
            // deduplicated.
            int pos = href.indexOf("#");
            if(pos > -1) {
                href = href.substring(0, pos);
            }
            try {
                URL tURL = new URL(currURL,href);
                if(urls.contains(tURL)) {
                    return;
                }
                // The link's host must be a substring of the current host, so a relative link,
                // which inherits currURL's host, always passes.
                if(anywhere || currURL.getHost().contains(tURL.getHost())) {
                    urls.add(tURL);
                }
            } catch (MalformedURLException e) {
            }
        }
    }

    /**
     * Fetches and times the URL. On IOException it logs the error and returns null without
     * counting the fetch, and callers treat that null as a page with no links.
     */
    private String read(URL currURL) throws IOException {
        System.out.println("Reading "+(totalCount+1)+" : "+currURL);
        URLStats stats = statsByURL.get(currURL);
        if(stats == null) {
            stats = new URLStats(currURL);
            statsByURL.put(currURL, stats);
        }
        long start = System.currentTimeMillis();

        try {
            String readStr = IOUtil.readFromURL(currURL);
            stats.loadCount++;
            stats.totalLoadTime += System.currentTimeMillis() - start;
            totalCount++;
            // Exits once successful reads reach stopAfter; with 10 that is after the 10th.
            // System.exit runs the shutdown hook, which prints the stats.
            if(stopAfter != -1 && totalCount >= stopAfter) {
                System.out.println("Read "+stopAfter+" URLs");
                System.exit(0);
            }
            return readStr;
        }
        catch(IOException e) {
            log.warn("Error loading: "+currURL+": "+e.getMessage());
            return null;
        }
    }

    /**
     * Splits the file on newlines, reports lines that do not parse as URLs on stderr and skips
     * them, and fails when no line parses.
     */
    private List<URL> readURLs(File file) throws ArgumentException,IOException {
        List<URL> results = new ArrayList<URL>();
        String urlsStr = IOUtil.readFromFile(file);
        String[] urlsAry = urlsStr.split("\n");
        for(String curr : urlsAry) {
            try {
                URL currURL = new URL(curr);
                results.add(currURL);
            } catch (MalformedURLException e) {
                System.err.println("Bad url: "+curr);
            }
        }
        if(results.isEmpty()) {
            throw new ArgumentException("No urls were resolvable from --urls");
        }
        return results;
    }

    /**
     * Reads one page and returns its accepted links in document order; a failed read gives an
     * empty list.
     */
    private List<URL> readURLs(URL currURL) throws ParseException,IOException {
        List<URL> urls = new ArrayList<URL>();

        String readStr = read(currURL);
        if(readStr != null) {
            try {
                // Tries XML parsing first. On any failure it scans an uppercase copy for <A ...
                // HREF="...". Offsets from that copy index the original string, so the copy is
                // upper-cased char by char to keep its length (a German sharp s stays one char).
                Document doc = XMLUtil.loadDocument(readStr);
                NodeList as = doc.getElementsByTagName("a");
                for(int i=0;i<as.getLength();i++) {
                    Element currElem = (Element) as.item(i);
                    String href = currElem.getAttribute("href");
                    addHREF(urls,currURL,href);
                }
            } catch(Exception e) {
                char[] upper = readStr.toCharArray();
                for(int i=0;i<upper.length;i++) {
                    upper[i] = Character.toUpperCase(upper[i]);
                }
                ParseContext pctx = new ParseContext(new String(upper));
                // Each pass moves past the next <A. Anchors where HREF=" does not come before </A
                // are skipped by continue, and an anchor with no closing quote adds nothing.
                while(pctx.ifCanThenRepositionToAfter("<A")) {
                    if(!pctx.isBefore("HREF=\"", "</A")) {
                        continue;
                    }
                    pctx.repositionToAfter("HREF=\"");
                    int start = pctx.pos;
                    if(pctx.repositionToBeforeQuiet("\"")) {
                        String href = readStr.substring(start, pctx.pos);
                        addHREF(urls,currURL,href);
                    }
                }
            }
        }
        return urls;
    }

    /**
     * Depth-first random walk. It returns false only when the page yields no links, so the caller
     * drops that link and picks another from its own list. Once that list is used up, it still
     * returns true.
     */
    private boolean spider(URL currURL) throws ParseException,IOException {
        List<URL> urls = readURLs(currURL);
        if(urls.isEmpty()) {
            return false;
        }
        URL url = chooseRandomFrom(urls);
        if(url != null) {
            while(!spider(url)) {
                urls.remove(url);
                url = chooseRandomFrom(urls);
                if(url == null) break;
            }
        }
        return true;
    }

    @Override
    protected void run(ArgumentContext ctx) throws Throwable {
        // Registered before any fetch so the stats print on every exit, including the exit read
        // makes at the --count limit.
        Runtime.getRuntime().addShutdownHook(new StatsDumperThread());
        if(countArg.isProvided(ctx)) {
            stopAfter = countArg.getIntValue(ctx);
        }
        // --urls takes precedence over --url: each listed URL is fetched once, in order, and no
        // links are followed.
        if(urlsFileArg.isProvided(ctx)) {
            List<URL> urls = readURLs(new File(urlsFileArg.getStringValue(ctx)));
            for(URL curr : urls) {
                read(curr);
            }
        }
        else if(urlArg.isProvided(ctx)) {
            URL startURL = new URL(urlArg.getStringValue(ctx));
            spider(startURL);
        }
        else {
            throw new ArgumentException("A --urls or --url argument is required");
        }
    }

    @Override
    protected void specifyArguments(ArgumentSpecification spec) {
        urlsFileArg = spec.specArg("--urls","File containing URLs to spider.  URLs contained will be iterated through.  Either --urls or --url is required.");
        urlsFileArg.setIsOptional();
        urlArg = spec.specArg("--url","Starting URL to spider.  Will randomly follow URLs starting from this URL.  Either --urls or --url is required");
        urlArg.setInstanceValue("http://localhost:8080/");
        spanDomainsArg = spec.specArg("--span-domains","Spidering will extend beyond the current domain (or subdomains), for each domain with --urls or --url.  Default behavior is not to extend to other domains.");
        spanDomainsArg.setIsSingleton();

        // Specified with Integer.class, so the returned argument is cast to IntegerArgument for
        // getIntValue.
        countArg = (IntegerArgument) spec.specArg("--count","Stop after this many URL fetches",Integer.class);
        countArg.setIsOptional();
    }


}
