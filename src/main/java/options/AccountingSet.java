/*
 * An accounting option set built on AttributeSet2, with its own value class and a holder for the
 * account details a job is charged to.
 */
package options;

/** Secure (accounted) printing: "enabled" asks the user for an account before a job. */
public class AccountingSet extends AttributeSet2<AccountingSet.AccountingOption> {
    public AccountingSet(String defaultName, AccountingOption... values) {
        super(defaultName, values);
    }

    public static class AccountingOption extends AttributeSet2.Attribute {
        /**
         * These values carry only a name, so their displayName is null.
         */
        public AccountingOption(String name) {
            super(name);
        }
    }

    /** The account a job is charged to. */
    public static class AccountingInfo {
        public final String accountId;
        public final String userName;
        public final String pin;

        public AccountingInfo(String accountId, String userName, String pin) {
            // All three values are kept exactly as passed; none is checked for null or emptiness.
            this.accountId = accountId;
            this.userName = userName;
            this.pin = pin;
        }
    }
}
