/*
 * Writes a one-node configuration file to a temporary folder, reads it through Domain.addConfigUrl
 * with a null document, and checks that the returned document holds the NODE name.
 */
package org.ow2.odis.domain;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading configuration resources into a document.
 */
public class DomainConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addConfigUrlWithoutDocumentGivesTheReadDocument() throws Exception {
        File file = folder.newFile("config.xml");
        OutputStream out = new FileOutputStream(file);
        out.write("<CONFIGURATION><NODES><NODE name=\"n1\"/></NODES></CONFIGURATION>".getBytes("UTF-8"));
        out.close();
        // With null as the second argument, the document returned is the one read from the URL.
        Document doc = Domain.addConfigUrl(file.toURI().toURL(), null);
        assertEquals("n1", doc.getRootElement().getChild("NODES").getChild("NODE").getAttributeValue("name"));
    }
}
