package com.draratro.drbd.java.net;

import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class URLTokenizer {

    /**
     * The original URL.
     */
    public final String url;

    /**
     * The base URL (the URL without the query string). If the original URL did not have a query
     * string, then this should equal to the original URL.
     */
    public final String baseURL;

    /** The beginning protocol (such as "http"), up to but not including the "://" */
    public final String protocol;

    /** The host in www.abc.com format, without the protocol prefix or path or port */
    public final String host;

    /**
     * If a port was included in the URL, then it is held here, otherwise 0. The port is simply the
     * number between the host and the path, such as :8080.
     */
    public final int port;

    /**
     * The path, such as "/some-path/some-page" without the host and port prefix and without the
     * query string suffix.
     */
    public final String path;

    /**
     * If a query string was embedded into the URL, then it is held here in the form of a
     * Map<String, String>. The key is the param name and the value is the param value. Otherwise,
     * this is null.
     */
    public final SortedMap<String, String> queryStringParams;

    /**
     * Private empty constructor.
     */
    private URLTokenizer() {
        this.url = null;
        this.baseURL = null;
        this.protocol = null;
        this.host = null;
        // This constructor leaves port at -1, while tokenizeURL uses 0 to mean no port was given.
        this.port = -1;
        this.path = null;
        this.queryStringParams = null;
    }

    /**
     * Private complete constructor.
     * 
     * @param url the original URL
     * @param baseURL the URL without query string components
     * @param protocol the protocol
     * @param host the host
     * @param port the port
     * @param path the path without the query string
     * @param queryStringParams the query string params as a map
     */
    private URLTokenizer(String url, String baseURL, String protocol, String host, int port, String path,
            SortedMap<String, String> queryStringParams) {
        this.url = url;
        this.baseURL = baseURL;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.queryStringParams = queryStringParams;
    }

    /**
     * The main method is used to test this class.
     * 
     * @param args valid URL strings
     */
    public static void main(String[] args) {
        System.out.println("URLTokenizer Unit Test");

        if (args.length <= 0) {
            args = new String[] { "http://www.abc123.com", "http://www.abc123.com/", "http://www.abc123.com:8080",
                    "http://www.abc123.com:8080/", "http://www.abc123.com/path", "http://www.abc123.com/path/",
                    "http://www.abc123.com/path?one=1&two=2", "http://www.abc123.com/path/?one=1&two=2",
                    "http://www.abc123.com:8080/some-path/another-path/something?one=1&two=2&three=3" };
        }

        for (int i = 0; i < args.length; i++) {
            String url = args[i];

            System.out.println("Original URL: " + url);

            URLTokenizer tokenizer = URLTokenizer.tokenizeURL(url);

            System.out.println("Tokenized:");
            System.out.println("URL: " + tokenizer.getURL());
            System.out.println("Base URL: " + tokenizer.getBaseURL());

            System.out.println("Protocol: " + tokenizer.getProtocol());
            System.out.println("Host: " + tokenizer.getHost());
            System.out.println("Port: " + tokenizer.getPort());
            System.out.println("Path: " + tokenizer.getPath());

            System.out.println("Query: " + tokenizer.getQueryStringParams());

            /* To show how to access query string params, do it here */
            SortedMap<String, String> params = tokenizer.getQueryStringParams();
            if (params != null) {
                Set<String> names = params.keySet();
                for (String name : names) {
                    String sName = name.toString();
                    System.out.println("Query: " + sName + ":=:" + params.get(sName));
                }
            }

            System.out.println("");
        }
    }

    /**
     * Given the specified URl String, converts and tokenizes this URL into a series of sub
     * components.
     * 
     * @param urlString the original URL String, such as "http://www.mydomain.com/path". Cannot be
     *            null or invalid or else an exception will be thrown.
     * @return an immutable tokenized version of the URL as a URLTokenizer object
     */
    public static URLTokenizer tokenizeURL(String urlString) {

        // A string without "://" gives -1 here, and substring then throws
        // StringIndexOutOfBoundsException.
        int protoColIndex = urlString.indexOf("://");
        String protocol = urlString.substring(0, protoColIndex);

        String baseURL = null; /* The url without the query string */
        String path = null; /* The path starting with the "/" and without the query string */
        String hostPort = null; /* Contains the host and domain, or the host a port if provided */
        SortedMap<String, String> queryStringParams = null;

        /* The index of the first "/" after the protocol */
        int hostPortIndex = protoColIndex + 3;
        // The host and port run up to the first '/' or '?' after "://", or to the end of the string
        // when there is neither.
        int slashIndex = urlString.indexOf('/', hostPortIndex);
        int hostQueryIndex = urlString.indexOf('?', hostPortIndex);
        if (hostQueryIndex > -1 && (slashIndex == -1 || hostQueryIndex < slashIndex)) {
            slashIndex = hostQueryIndex;
        }
        if (slashIndex == -1) { /* URL with no path and slash, such as "http://www.abc.com" */
            hostPort = urlString.substring(hostPortIndex);
            baseURL = urlString;
        } else { /* URL with path, slash (and possibly query string), "http://www.abc.com/" */
            hostPort = urlString.substring(hostPortIndex, slashIndex);

            /* First, check to see if this url has a query string, if so, parse it */
            int queryStringIndex = urlString.indexOf("?");
            if (queryStringIndex > -1) {
                path = urlString.substring(slashIndex, queryStringIndex);

                queryStringParams = new TreeMap<String, String>();

                int nameIndex = queryStringIndex + 1;
                // Parsing is driven by '=' signs; a parameter without '=' is merged into the name
                // of the next parameter, and a query with no '=' at all yields an empty map, not
                // null.
                int valueIndex = urlString.indexOf("=", nameIndex);

                while (valueIndex > -1) {
                    int nextParamIndex = urlString.indexOf("&", valueIndex);
                    int valueEndIndex = -1;
                    if (nextParamIndex > -1) {
                        valueEndIndex = nextParamIndex;
                    } else {
                        valueEndIndex = urlString.length();
                    }

                    // Names and values are stored without percent-decoding, and a repeated name
                    // keeps only its last value.
                    String name = urlString.substring(nameIndex, valueIndex);
                    String value = urlString.substring(valueIndex + 1, valueEndIndex);
                    queryStringParams.put(name, value);

                    if (nextParamIndex > -1) {
                        // The next '=' is searched from the '&', so for "?one=1&two=2" the second
                        // pair has name "two" and value "2".
                        valueIndex = urlString.indexOf("=", valueEndIndex); /* find the next name */
                        nameIndex = nextParamIndex + 1;
                    } else {
                        break;
                    }
                }

                baseURL = urlString.substring(0, queryStringIndex);
            } else {
                path = urlString.substring(slashIndex);
                baseURL = urlString;
            }
        }

        /* Check for a port */
        String host = null;
        int port = 0;
        int portIndex = hostPort.indexOf(':');
        if (portIndex > -1) {
            // A port part that is empty or not numeric throws NumberFormatException, and an IPv6
            // literal in brackets is split at its first ':'.
            port = Integer.parseInt(hostPort.substring(portIndex + 1));
            host = hostPort.substring(0, portIndex);
        } else {
            host = hostPort;
        }

        return new URLTokenizer(urlString, baseURL, protocol, host, port, path, queryStringParams);
    }

    /**
     * If a query string was embedded into the URL, then get it here in the form of a Map<String,
     * String>. The key is the param name and the value is the param value. Otherwise, this method
     * will return null.
     * 
     * @return the parameter key/value pairs as a sorted map, or null if there was no query string
     *         portion of the URL
     */
    public SortedMap<String, String> getQueryStringParams() {
        return this.queryStringParams;
    }

    /**
     * Returns the basic URL WITHOUT the query string. If the original URL did not have a query
     * string, then this should equal to the original URL. For example:
     * "http://www.example.com/path/?x=4&y=6" would return "http://www.example.com/path/".
     * "http://www.example.com/path/" would return itself. "http://www.example.com/" would return
     * itself, as would "http://www.example.com".
     * 
     * @return the base URL without the query string
     */
    public String getBaseURL() {
        return this.baseURL;
    }

    /**
     * Returns the host with domain name extension, but without the protocol, port, or path.
     * 
     * @return the host, such as "www.example.com"
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Returns the path of the URL without the query string. Get the query string separately with
     * this class.
     * 
     * @return the path portion of the URL, such as if the URL is "http://www.mydomain.com/name"
     *         then it returns "/name". If the original URL had a query string ending, that is
     *         not included, so "/path/?x=5" returns "/path/". If "http://www.mydomain.com/" was
     *         the URL, then this method would return "/" and if "http://www.mydomain.com" was the
     *         URL, then this method returns null.
     */
    public String getPath() {
        return this.path;
    }

    /**
     * Returns the port number.
     * 
     * @return the port number, such as "8080" or 0 if no port specified in the URL.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Returns the protocol of the URL, up to but not including the "://" suffix.
     * 
     * @return the protocol of the URL
     */
    public String getProtocol() {
        return this.protocol;
    }

    /**
     * Returns the original URL as originally sent into this object.
     * 
     * @return the original URL
     */
    public String getURL() {
        return this.url;
    }

}
