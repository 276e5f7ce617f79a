/*
 * Reads one deal event from a stream and applies it to a Strategy. Kind 0 carries a full
 * Transition that is merged into the strategy's stored deals, and kind 1 carries an id whose deal
 * is removed. readFrom must run before applyTo, because applyTo switches on the kind and uses the
 * fields readFrom filled. Applying a deal can settle the other side's account, show the user a
 * message and notify the deal menu.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DealAction extends StrategyEvent2 {
    /**
     * Deal read for kind 0; left untouched for other kinds.
     */
    public Transition event;

    /**
     * Deal id read for kind 1, passed to both removeItem and the deal menu.
     */
    public int amount;

    /**
     * Selects the payload: 0 for a full deal, 1 for a closed deal's id; any other value carries no
     * payload and applies nothing.
     */
    public byte kind;

    public final void readFrom(final DataInputStream input) throws Exception {
        kind = input.readByte();
        switch (kind) {
        case 0:
            event = new Transition(input);
            break;
        case 1:
            amount = input.readInt();
            break;
        default:
            break;
        }
    }

    public final void applyTo(final Strategy strategy) throws IOException {
        switch (kind) {
        case 0:
            Transition deal;
            // The deal read takes the place of the stored one of its id, or is stored as a new one.
            // An unknown deal only triggers a notice when the current side is the second branch.
            if ((deal = strategy.replaceItem(event)) == null) {
                if (event.secondBranch.id == strategy.currentId) {
                    Account account;
                    // The other side's account is settled only when it holds gold or heroes.
                    if (((account = event.getOtherBranch(strategy.currentId)).gold != 0L)
                            || (account.heroes.length != 0)) {
                        account.settle();
                    }
                    Notifier.instance.showMessage(
                            GameUtil
                                    .fillPercent(
                                            "\u041d\u043e\u0432\u0430\u044f \u0441\u0434\u0435\u043b\u043a\u0430\n\u0441 %\n(\u041c\u0415\u041d\u042e-\u041c\u0438\u0440-\u0421\u0434\u0435\u043b\u043a\u0438)",
                                            account == null ? "ERROR" : account.name));
                }
            } else {
                final Account account = event.getOtherBranch(strategy.currentId);
                boolean changed = false;
                // apply reports whether the other side's terms differed from the stored deal; only
                // then is the account settled and the deal counted as changed.
                if (account.apply(deal.getOtherBranch(strategy.currentId))) {
                    account.settle();
                    changed = true;
                }
                // Warns the user only when the terms changed, the current side had agreed to the
                // stored deal, and the new deal no longer shows that agreement.
                if (changed && deal.getBranchById(strategy.currentId).agreed
                        && !event.getBranchById(strategy.currentId).agreed) {
                    Notifier
                            .instance
                            .showMessage(GameUtil
                                    .fillPercent(
                                            "\u0423\u0441\u043b\u043e\u0432\u0438\u044f \u043e\u0431\u043c\u0435\u043d\u0430\n\u0441 % \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0438\u0441\u044c",
                                            account.name));
                }
                DealMenu.instance.onDealUpdate(event.id);
            }
            break;
        case 1:
            // Closing a deal drops it from the strategy before the menu is told, using the same id
            // for both.
            strategy.removeItem(amount);
            DealMenu.instance.onDealClosed(amount);
            break;
        default:
            break;
        }
    }
}
