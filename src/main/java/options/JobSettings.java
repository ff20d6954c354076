/*
 * Models secure printing as an AttributeOption whose values are the enabled and disabled states.
 * Credentials sits beside it with no link to those values. It only carries the job name, user and
 * PIN as given, and never checks them for null or empty strings.
 */
package options;

/**
 * Secure printing of a job: whether it is held at the printer until released, and the
 * credentials the user gives for it.
 */
public class JobSettings extends AttributeOption<JobSettings.EnabledOption> {
    public JobSettings(String defaultName, EnabledOption[] values) {
        super(defaultName, values);
    }

    /** One state of secure printing, "enabled" or "disabled"; id is the state the driver names it by. */
    public static class EnabledOption extends AttributeOption.OptionValue {
        public final String id;

        /**
         * The name and label go to the base class, and the id stays here for the driver.
         */
        public EnabledOption(String name, String label, String id) {
            super(name, label);
            this.id = id;
        }
    }

    /** What the user enters to release a secure job: the job's name, the user name and the PIN. */
    public static class Credentials {
        public final String jobName;
        public final String user;
        public final String pin;

        public Credentials(String jobName, String user, String pin) {
            this.jobName = jobName;
            this.user = user;
            this.pin = pin;
        }
    }
}
