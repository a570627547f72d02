/*
 * A mutable set that keeps its elements as the keys of a MapBuilder and sends every query and
 * single-element change to that map. viewIfNonEmpty freezes the map with build and hands back
 * either this set or a shared empty set. The bulk add, remove and retain calls check the map is
 * still mutable before the inherited loop runs, so they stop working once the set is frozen.
 */
package app.collections;

import kotlin.collections.AbstractMutableSet;
import kotlin.collections.builders.MapBuilder;
import kotlin.jvm.internal.markers.KMutableSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MapBackedSet extends AbstractMutableSet implements Set, Serializable, KMutableSet {
   /**
    * Holds all state; the set has no storage of its own, so size, membership and iteration order
    * all come from this map's keys.
    */
   private final MapBuilder backing;
   private static final Sentinel sentinel = new Sentinel((DefaultConstructorMarker)null);
   /**
    * A single instance shared by every caller of viewIfNonEmpty whose set is empty, built over
    * MapBuilder's shared empty map.
    */
   private static final MapBackedSet emptySet = new MapBackedSet(MapBuilder.Companion.getEmpty$kotlin_stdlib());

   public MapBackedSet(MapBuilder backing) {
      super();
      Intrinsics.checkNotNullParameter(backing, "backing");
      this.backing = backing;
   }

   /**
    * Starts over a fresh, still mutable MapBuilder.
    */
   public MapBackedSet() {
      this(new MapBuilder());
   }

   @Override
   public int getSize() {
      return this.backing.size();
   }

   public boolean isEmpty() {
      return this.backing.isEmpty();
   }

   public boolean contains(Object element) {
      return this.backing.containsKey(element);
   }

   /**
    * Iterates the map's keys directly, so a removal made through this iterator removes the key
    * from the backing map.
    */
   public Iterator iterator() {
      return (Iterator)this.backing.keysIterator$kotlin_stdlib();
   }

   public boolean add(Object element) {
      // addKey gives a non-negative result only for a key it newly inserted, so adding an element
      // already present returns false.
      return this.backing.addKey$kotlin_stdlib(element) >= 0;
   }

   public boolean remove(Object element) {
      return this.backing.removeKey$kotlin_stdlib(element);
   }

   public void clear() {
      this.backing.clear();
   }

   // Freezes the backing map; an empty result is replaced by the shared empty set.
   public final Set viewIfNonEmpty() {
      this.backing.build();
      return this.size() > 0 ? (Set)this : (Set)emptySet;
   }

   /**
    * The check runs first so a frozen set refuses the call even when the argument is empty and the
    * inherited addAll would never reach add.
    */
   public boolean addAll(Collection elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      this.backing.checkIsMutable$kotlin_stdlib();
      return super.addAll(elements);
   }

   public boolean removeAll(Collection elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      this.backing.checkIsMutable$kotlin_stdlib();
      return super.removeAll(elements);
   }

   public boolean retainAll(Collection elements) {
      Intrinsics.checkNotNullParameter(elements, "elements");
      this.backing.checkIsMutable$kotlin_stdlib();
      return super.retainAll(elements);
   }

   private static final class Sentinel {
      private Sentinel() {
      }

      public Sentinel(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
