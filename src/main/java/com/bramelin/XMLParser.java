package com.bramelin;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLParser {

    /**
     * Body of the page at the url. Without a charset in the answer its bytes are read as ISO-8859-1,
     * so getDomElement2 can get them back unchanged.
     */
    public String getXmlFromUrl(String url) throws Exception {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            return EntityUtils.toString(httpClient.execute(new HttpGet(url)).getEntity());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    // Parses the text as characters.
    public Document getDomElement(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    // Parses the text's bytes, so the parser reads the encoding that the document declares (and skips a byte order mark).
    public Document getDomElement2(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
    }

    // Text of the first child element of that name, or "" when there is none.
    public String getValue(Element item, String name) {
        NodeList n = item.getElementsByTagName(name);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent();
    }
}
