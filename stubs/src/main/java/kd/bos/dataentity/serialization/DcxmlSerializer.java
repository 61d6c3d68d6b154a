/*
 * Stand-in for the host's XML serializer of entities. An element whose name the binder knows is an
 * object of that class; each child element is a property: a list when it holds bound elements
 * (added to the list its getter gives), else a simple value set through its setter.
 *   <DeployMetadata><Id>f1</Id><Version>3</Version>
 *     <DesignMetas><DesignFormMeta><Id>f1</Id><Number>form1</Number></DesignFormMeta></DesignMetas>
 *   </DeployMetadata>
 */
package kd.bos.dataentity.serialization;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kd.bos.dataentity.exception.SerializationException;

public class DcxmlSerializer {
  private final DcBinder binder;

  public DcxmlSerializer(DcBinder binder) {
    this.binder = binder;
  }

  public void setColloctionIgnorePKValue(boolean ignore) {
  }

  public Object deserializeFromString(String xml, Object target) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return read(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
    } catch (Exception e) {
      throw new SerializationException("cannot read " + e.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  private Object read(Element e) throws Exception {
    Class<?> type = binder.getType(e.getTagName());
    if (type == null) {
      throw new SerializationException("unbound element " + e.getTagName());
    }
    Object entity = type.getDeclaredConstructor().newInstance();
    for (Node p = e.getFirstChild(); p != null; p = p.getNextSibling()) {
      if (!(p instanceof Element)) {
        continue;
      }
      String name = p.getNodeName();
      Element first = firstElement(p);
      if (first != null) {
        List<Object> list = (List<Object>) type.getMethod("get" + name).invoke(entity);
        for (Node item = first; item != null; item = item.getNextSibling()) {
          if (item instanceof Element) {
            list.add(read((Element) item));
          }
        }
      } else {
        setValue(entity, name, p.getTextContent());
      }
    }
    return entity;
  }

  private static Element firstElement(Node n) {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element) {
        return (Element) c;
      }
    }
    return null;
  }

  private static void setValue(Object entity, String name, String text) throws Exception {
    for (Method m : entity.getClass().getMethods()) {
      if (m.getName().equals("set" + name) && m.getParameterCount() == 1) {
        Class<?> t = m.getParameterTypes()[0];
        m.invoke(entity, t == long.class || t == Long.class ? Long.valueOf(text.trim())
            : t == boolean.class ? Boolean.valueOf(text.trim()) : text);
        return;
      }
    }
  }
}
