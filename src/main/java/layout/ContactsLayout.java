/*
 * Lays out a ContactsDocument through PageDrawer in the order document.sorted() gives, naming each
 * contact in the document's own name format.
 */
package layout;

import android.graphics.Typeface;

import app.diagnostics.AppLog;
import app.print.layout.PageLayout;
import document.ContactsDocument;

/**
 * A print task over a contacts document: each contact's name (beside its photo when it has one),
 * then each group of fields under the group's title, a field's label after its value.
 */
public class ContactsLayout extends PageLayout {
    private final ContactsDocument document;

    public ContactsLayout(ContactsDocument document, String source) {
        super(source);
        this.document = document;
    }

    @Override
    public AppLog.Options.Content getContent() {
        return null;
    }

    @Override
    public String getId() {
        return "contacts";
    }

    @Override
    public String getType() {
        return "CONTACTS";
    }

    @Override
    protected void fillContent(PageDrawer pageDrawer) {
        for (ContactsDocument.ContactEntry entry : document.sorted()) {
            String name = entry.displayName(document.getNameFormat());
            pageDrawer.skipSpace(10);
            // With a photo, the name is drawn beside a 32 by 32 image; without one, it is drawn as
            // a plain heading of the same size and weight.
            if (entry.getPhoto() != null) {
                pageDrawer.drawImageWithText(entry.getPhoto(), 32, 32, name, 14, Typeface.BOLD);
            } else {
                pageDrawer.drawHeading(name, 14, Typeface.BOLD);
            }
            for (ContactsDocument.FieldGroup group : entry.getGroups()) {
                pageDrawer.drawText(group.getTitle(), 10, Typeface.BOLD, 8);
                for (ContactsDocument.Field field : group.getFields()) {
                    // An empty label adds nothing. Otherwise two spaces and the label in
                    // parentheses follow the value, so a field labelled Work ends in (Work).
                    String label = field.getLabel().isEmpty() ? "" : "  (" + field.getLabel() + ")";
                    pageDrawer.drawText(field.getValue() + label, 12, Typeface.NORMAL, 16);
                }
            }
        }
    }
}
