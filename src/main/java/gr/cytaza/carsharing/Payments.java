/*
 * Holds one payment row as five strings, taken from the server's payments array, for
 * PaymentsAdapter to display.
 */
package gr.cytaza.carsharing;

public class Payments {

    String payment_date, payment_order, payment_amount, payment_transaction, payment_id;

    /**
     * Takes the id first, unlike the field list; PaymentsActivity passes id, created_at, order_id,
     * amount and transaction_id in that order.
     */
    public Payments(String _payment_id, String _payment_date, String _payment_order, String _payment_amount, String _payment_transaction) {
        this.payment_id = _payment_id;
        this.payment_date = _payment_date;
        this.payment_order = _payment_order;
        this.payment_amount = _payment_amount;
        this.payment_transaction = _payment_transaction;
    }

    public String getPaymentID() {return payment_id;}
    public String getPaymentDate() {
        return payment_date;
    }
    public String getPaymentOrder() {return payment_order;}
    public String getPaymentAmount() {
        return payment_amount;
    }
    public String getPaymentTransaction() {
        return payment_transaction;
    }

}
