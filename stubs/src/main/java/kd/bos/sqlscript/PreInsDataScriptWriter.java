/*
 * Stand-in for the host's writer of preset data. A preset-data file holds rows by table:
 *   <preinsdata><table name="T_X"><row><FID>1</FID><FNAME>a</FNAME></row></table></preinsdata>
 * and each row is inserted, or replaces the stored row of the same FID.
 */
package kd.bos.sqlscript;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PreInsDataScriptWriter {
  public void insertPreInsData(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    NodeList tables = factory.newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagName("table");
    for (int t = 0; t < tables.getLength(); t++) {
      Element table = (Element) tables.item(t);
      NodeList rows = table.getElementsByTagName("row");
      for (int r = 0; r < rows.getLength(); r++) {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Node c = rows.item(r).getFirstChild(); c != null; c = c.getNextSibling()) {
          if (c instanceof Element) {
            columns.append(values.isEmpty() ? "" : ", ").append(c.getNodeName());
            marks.append(values.isEmpty() ? "?" : ", ?");
            values.add(c.getTextContent());
          }
        }
        DB.execute(DBRoute.meta, "MERGE INTO " + table.getAttribute("name") + " (" + columns + ") KEY (FID) VALUES (" + marks + ")",
            values.toArray());
      }
    }
  }
}
