/*
 * FAQ part of the initials response: dashboard text and the FAQ entries.
 */
package Services.Common.GetInitials.RO;

import java.util.List;

public class FAQInitialsRO {
    public String DashboardText;
    public List<FAQRO> FAQs;
}
