package com.elnebex.android.client.data;

/**
 * The web pages of the account, as the server names them after login.
 */
public class WebSiteLinks {

    public String supportLink;
    public String homePageLink;
    public String upgradeLink;
    public String forumLink;
    public String facebookLink;
    public String faqLink;

    @Override
    public String toString() {
        return "WebSiteLinks{support=" + supportLink + ", homePage=" + homePageLink + ", upgrade=" + upgradeLink
                + ", forum=" + forumLink + ", facebook=" + facebookLink + ", faq=" + faqLink + "}";
    }
}
