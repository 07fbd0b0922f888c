/*
 * Base for map entry sets that accepts any Object in contains and remove: a non-entry answers
 * false at once, while an entry goes to the subclass hooks doContains and doRemove.
 */
package entries;

import h6.n_2;

import S5.f_2;

import java.util.Map;

public abstract class EntrySet extends f_2 {
  public final boolean contains(Object object) {
    return (!(object instanceof Map.Entry)) ? false : containsEntry((Map.Entry)object);
  }
  
  public final boolean containsEntry(Map.Entry element) {
    n_2.f(element, "element");
    return doContains(element);
  }
  
  public abstract boolean doContains(Map.Entry entry);
  
  public abstract boolean doRemove(Map.Entry entry);
  
  public final boolean remove(Object object) {
    return (!(object instanceof Map.Entry)) ? false : doRemove((Map.Entry)object);
  }
}
