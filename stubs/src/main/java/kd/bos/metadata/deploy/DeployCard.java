/*
 * Stand-in for the host's deploy file of cards: its cards as entity rows.
 */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DeployCard {
  private List<DynamicObject> cards = new ArrayList<>();

  public List<DynamicObject> getCards() {
    return cards;
  }

  public void setCards(List<DynamicObject> cards) {
    this.cards = cards;
  }
}
