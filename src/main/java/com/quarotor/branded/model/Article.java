/*
 * Realm-persisted record of one article, made of strings, numbers and flags, each read and written
 * through its own getter and setter. Some strings are marked @Required and the rest are not, which
 * decides where null is allowed.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class Article extends RealmObject {

    /**
     * date holds a text value and dateGMT a separate long; nothing here ties the two together, so
     * a caller that changes one must update the other itself.
     */
    private String date;
    private long dateGMT;
    private String title;
    private String url;
    @Required
    private String analyticsUrlOverride;
    private int id;
    private int blogId;
    private String podContent;
    @Required
    private String podHeader;
    @Required
    private String podHeaderType;
    private String thumbnail;
    @Required
    private String caption;
    private String prevArticle;
    private String nextArticle;
  @Required
  private String dfpAdSettings;
  @Required
  private String revContentId;
  @Required
  private String crossPostAttribution;
  @Required
  private String sponsors;
  @Required
  private String podFooter;
  @Required
  private String facebookAppId;
  @Required
  private String authors;
  /**
   * These flags start as false, and nextPostBlogrollCount starts at 0, on a new instance; a stored
   * false cannot be told apart from a flag that was never set.
   */
  private boolean disableInfiniteScroll;
  private boolean disableInArticleAdApp;
  private boolean updatedDate;
  private boolean nextPostBlogroll;
  private int nextPostBlogrollCount;
  private boolean galleryPreviewMode;
  @Required
  private String contentRecommendation;
  @Required
  private String tsmConcerts;
  @Required
  private String postMeta;
  @Required
  private String postType;

    /**
     * On a managed article, accessors work only on the thread whose Realm returned the object;
     * Realm throws if another thread calls them.
     */
    public String getDate() {
        return date;
    }

    /**
     * On a managed article a setter must run inside a Realm write transaction; on an unmanaged
     * instance it only changes the Java field.
     */
    public void setDate(final String date) {
        this.date = date;
    }

    public long getDateGMT() {
        return dateGMT;
    }

    public void setDateGMT(final long dateGMT) {
        this.dateGMT = dateGMT;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getAnalyticsUrlOverride() {
        return analyticsUrlOverride;
    }

    public void setAnalyticsUrlOverride(final String analyticsUrlOverride) {
        this.analyticsUrlOverride = analyticsUrlOverride;
    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public int getBlogId() {
        return blogId;
    }

    public void setBlogId(final int blogId) {
        this.blogId = blogId;
    }

    public String getPodContent() {
        return podContent;
    }

    public void setPodContent(final String podContent) {
        this.podContent = podContent;
    }

    public String getPodHeader() {
        return podHeader;
    }

    public void setPodHeader(final String podHeader) {
        this.podHeader = podHeader;
    }

    public String getPodHeaderType() {
        return podHeaderType;
    }

    public void setPodHeaderType(final String podHeaderType) {
        this.podHeaderType = podHeaderType;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(final String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(final String caption) {
        this.caption = caption;
    }

    public String getPrevArticle() {
        return prevArticle;
    }

    public void setPrevArticle(final String prevArticle) {
        this.prevArticle = prevArticle;
    }

    public String getNextArticle() {
        return nextArticle;
    }

    public void setNextArticle(final String nextArticle) {
        this.nextArticle = nextArticle;
    }

  public String getDfpAdSettings() {
    return dfpAdSettings;
  }

  public void setDfpAdSettings(String dfpAdSettings) {
    this.dfpAdSettings = dfpAdSettings;
  }

  public String getRevContentId() {
    return revContentId;
  }

  public void setRevContentId(String revContentId) {
    this.revContentId = revContentId;
  }

  public String getCrossPostAttribution() {
    return crossPostAttribution;
  }

  public void setCrossPostAttribution(String crossPostAttribution) {
    this.crossPostAttribution = crossPostAttribution;
  }

  public String getSponsors() {
    return sponsors;
  }

  public void setSponsors(String sponsors) {
    this.sponsors = sponsors;
  }

  public String getPodFooter() {
    return podFooter;
  }

  public void setPodFooter(String podFooter) {
    this.podFooter = podFooter;
  }

  public String getFacebookAppId() {
    return facebookAppId;
  }

  public void setFacebookAppId(String facebookAppId) {
    this.facebookAppId = facebookAppId;
  }

  public String getAuthors() {
    return authors;
  }

  public void setAuthors(String authors) {
    this.authors = authors;
  }

  public boolean isDisableInfiniteScroll() {
    return disableInfiniteScroll;
  }

  public void setDisableInfiniteScroll(boolean disableInfiniteScroll) {
    this.disableInfiniteScroll = disableInfiniteScroll;
  }

  public boolean isDisableInArticleAdApp() {
    return disableInArticleAdApp;
  }

  public void setDisableInArticleAdApp(boolean disableInArticleAdApp) {
    this.disableInArticleAdApp = disableInArticleAdApp;
  }

  public boolean isUpdatedDate() {
    return updatedDate;
  }

  public void setUpdatedDate(boolean updatedDate) {
    this.updatedDate = updatedDate;
  }

  public boolean isNextPostBlogroll() {
    return nextPostBlogroll;
  }

  public void setNextPostBlogroll(boolean nextPostBlogroll) {
    this.nextPostBlogroll = nextPostBlogroll;
  }

  /**
   * The count is stored as given, with no range check, so a negative value is kept.
   */
  public int getNextPostBlogrollCount() {
    return nextPostBlogrollCount;
  }

  public void setNextPostBlogrollCount(int nextPostBlogrollCount) {
    this.nextPostBlogrollCount = nextPostBlogrollCount;
  }

  public boolean isGalleryPreviewMode() {
    return galleryPreviewMode;
  }

  public void setGalleryPreviewMode(boolean galleryPreviewMode) {
    this.galleryPreviewMode = galleryPreviewMode;
  }

  public String getContentRecommendation() {
    return contentRecommendation;
  }

  public void setContentRecommendation(String contentRecommendation) {
    this.contentRecommendation = contentRecommendation;
  }

  public String getTsmConcerts() {
    return tsmConcerts;
  }

  public void setTsmConcerts(String tsmConcerts) {
    this.tsmConcerts = tsmConcerts;
  }

  public String getPostMeta() {
    return postMeta;
  }

  public void setPostMeta(String postMeta) {
    this.postMeta = postMeta;
  }

  public String getPostType() {
    return postType;
  }

  public void setPostType(String postType) {
    this.postType = postType;
  }
}
