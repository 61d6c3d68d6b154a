/*
 * Stand-in for the host's language writer of metadata: for the target languages it gives, it fills
 * each multilingual text that has no text in a target language with the text of a source
 * language, walking the metadata by the binder's types, and adds each filled text to the list.
 */
package kd.bos.metadata.lang;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.metadata.AbstractMetadata;

public class LangWriter {
  private final DcBinder binder;
  private final AbstractMetadata metadata;
  private final List<Object> filled;
  private List<String> langs = new ArrayList<>();

  @SuppressWarnings("unchecked")
  public LangWriter(DcBinder binder, AbstractMetadata metadata, List<?> filled) {
    this.binder = binder;
    this.metadata = metadata;
    this.filled = (List<Object>) filled;
  }

  public void setLoaceValue(List<String> langs) {
    this.langs = langs;
  }

  public void setNullLoaceValue(String tlang, String slang) {
    if (langs.contains(tlang)) {
      fill(metadata, tlang, slang);
    }
  }

  private void fill(Object obj, String tlang, String slang) {
    for (IDataEntityProperty p : binder.getDataEntityType(obj).getProperties()) {
      Object value = p.getValue(obj);
      if (value instanceof LocaleString) {
        LocaleString text = (LocaleString) value;
        if (text.get(tlang) == null && text.get(slang) != null) {
          text.setItem(tlang, text.get(slang));
          filled.add(text);
        }
      } else if (value instanceof List) {
        ((List<?>) value).forEach(item -> fill(item, tlang, slang));
      } else if (value != null && p instanceof IComplexProperty) {
        fill(value, tlang, slang);
      }
    }
  }
}
