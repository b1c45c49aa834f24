/*
 * Sorts CloudSubject values by their order field; both arguments are cast, so other types throw.
 */
package com.example.ui.coordinator

import com.example.data.CloudSubject

public class CloudCatalogCoordinatorSyncCoreSubjectsFromSourcesComparator<T> : Comparator<T> {
   public override fun compare(a: T, b: T): Int {
      return compareValues((a as CloudSubject).order, (b as CloudSubject).order)
   }
}
