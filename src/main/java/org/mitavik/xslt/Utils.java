/*
 * Turns a DOM node into a JSON string by streaming it through Saxon's DOMSender into a JSONEmitter
 * that writes into an in-memory StringWriter.
 */
package org.mitavik.xslt;

import java.io.StringWriter;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMSender;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Node;

public class Utils {
    
    public static String toJson(Node node) throws XPathException{
        JSONEmitter emitter = new JSONEmitter();
        StringWriter writer = new StringWriter();
        DOMSender sender = new DOMSender();
        PipelineConfiguration pipelineConfiguration = new PipelineConfiguration();
        pipelineConfiguration.setConfiguration(new Configuration());
        sender.setPipelineConfiguration(pipelineConfiguration);
        // Set the writer before sending so that openDocument keeps it and does not make its own
        // writer.
        emitter.setWriter(writer);
        sender.setReceiver(emitter);
        sender.setStartNode(node);
        sender.send();
        return writer.toString();
    }
}
