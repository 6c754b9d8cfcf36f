/*
 * Collects JSON array nodes that hold inventory references, grouped by import job, and later
 * resolves them all in one pass. Callers register nodes with add while importing, then call
 * resolveAll, which swaps each array's first value for the value the client returns and reports
 * progress to the observer. A failed lookup is recorded as an error on its job and does not stop
 * the pass. Registrations stay until clear is called, so a second resolveAll without clear
 * processes the same nodes again.
 */
package eu.gartario.esub.iuclid.io.resolver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import eu.gartario.esub.iuclid.client.IuclidClient;
import eu.gartario.esub.iuclid.io.ImportJob;
import eu.gartario.esub.iuclid.io.ImporterEvent;
import eu.gartario.esub.iuclid.io.ImporterObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportInventoryReferenceResolver {
  /**
   * Registered arrays are rewritten in place, so any document that holds one of these nodes sees
   * the resolved value.
   */
  private final Map<ImportJob, List<ArrayNode>> inventoryRefsByJob = new HashMap<>();

  private final IuclidClient iuclidClient;


  public ImportInventoryReferenceResolver(IuclidClient iuclidClient) {
    this.iuclidClient      = iuclidClient;
  }

  public void clear() {
    this.inventoryRefsByJob.clear();
  }

  /**
   * Sends no event when nothing is registered. Otherwise it reports 0 at the start, then after
   * every fifth node, then the total at the end; for 12 nodes the observer gets 0, 5, 10 and 12.
   */
  public void resolveAll(String eventId, ImporterObserver observer) {
    if (this.inventoryRefsByJob.isEmpty()) {
      return;
    }

    int inventoryRefNodesAmount = this.inventoryRefsByJob.values().stream().mapToInt(Collection::size).sum();
    observer.next(ImporterEvent.INVENTORY_REF, eventId, 0, inventoryRefNodesAmount);
    int processed = 0;

    for (ImportJob job : this.inventoryRefsByJob.keySet()) {
      for (ArrayNode invRefNode : this.inventoryRefsByJob.get(job)) {
        // Only the first element is read. An empty array makes next() throw before the try below,
        // which ends resolveAll.
        String invRefVal = invRefNode.elements().next().asText();
        try {
          // If the lookup throws, the array keeps its content and invRefVal still holds the raw
          // reference for the error text. On success the array is emptied and holds only the
          // resolved text, so any extra elements are dropped.
          invRefVal = iuclidClient.getInventory(invRefVal, true);
          invRefNode.removeAll();
          invRefNode.add(invRefNode.textNode(invRefVal));
        } catch (Exception ex) {
          job.addError("Cannot resolve inventory reference value <" + invRefVal + ">: " + ex.getMessage());
        } finally {
          // Failures are counted as well, so processed still reaches the total.
          processed += 1;
          if (processed % 5 == 0) {
            observer.next(ImporterEvent.INVENTORY_REF, eventId, processed, inventoryRefNodesAmount);
          }
        }
      }
    }

    observer.next(ImporterEvent.INVENTORY_REF, eventId, inventoryRefNodesAmount, inventoryRefNodesAmount);
  }

  /**
   * A node added twice is stored twice and resolved twice. The map relies on ImportJob's equals
   * and hashCode.
   */
  public void add(ImportJob importJob, ArrayNode attNode) {
    if (!this.inventoryRefsByJob.containsKey(importJob)) {
      this.inventoryRefsByJob.put(importJob, new ArrayList<>());
    }

    this.inventoryRefsByJob.get(importJob).add(attNode);
  }
}
