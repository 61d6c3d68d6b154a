/*
 * Builds a pretty-printed UTF-8 XML document whose only content is an empty root element with a
 * caller-given name, returned as a string, next to fixed blank documents for form, entity and
 * print metadata.
 */
package kd.bos.service.metadata.multilangapi.util;

import java.io.IOException;
import java.io.StringWriter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class MultiLangUtils {
    private static final Log log = LogFactory.getLog(MultiLangUtils.class);
    public static final String FORM_BLANK_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<FormMetadata/>";
    public static final String ENTITY_BLANK_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<EntityMetadata/>";
    public static final String PRINT_BLANK_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<PrintMetadata/>";

    /**
     * 生成以 name 为根节点的空白xml
     */
    public static String getBlankMetaXml(String name) {
        // Stays null when writing fails with an IOException, because the error is only logged, so
        // callers can get null back instead of an exception.
        String dataXml = null;
        Document documentNew = DocumentHelper.createDocument();
        OutputFormat outputFormat = OutputFormat.createPrettyPrint();
        XMLWriter xmlWriter = null;
        try (StringWriter stringWriter = new StringWriter()) {
            documentNew.addElement(name);
            // This encoding goes into the XML declaration; the output goes to a StringWriter, so
            // the result is a Java string and no bytes are produced here.
            outputFormat.setEncoding("UTF-8");
            xmlWriter = new XMLWriter(stringWriter, outputFormat);
            xmlWriter.write(documentNew);
            dataXml = stringWriter.toString();
        } catch (IOException ex) {
            log.error(ex);
        } finally {
            // The writer is closed in finally, after toString has already captured the text; a
            // failure on close is logged and does not change dataXml.
            if (xmlWriter != null) {
                try {
                    xmlWriter.close();
                } catch (IOException ex) {
                    log.error(ex);
                }
            }
        }
        return dataXml;
    }
}
