package options;

/** The paper trays (bins) a driver offers. */
public class TrayList extends AttributeOption<TrayList.TrayOption> {
    public TrayList(String defaultName, TrayOption[] trays) {
        super(defaultName, trays);
    }

    public static class TrayOption extends AttributeOption.OptionValue {
        public TrayOption(String name) {
            super(name, null);
        }

        public TrayOption(String name, String label) {
            super(name, label);
        }
    }
}
