/*
 * Holds a single thread comment's content; comment() builds one from markdown.
 */
package com.sylador.pitest.azure.json;

public class AzureComment {
    private String content;

    public static AzureComment comment(String md) {
       var az = new AzureComment();
       az.setContent(md);
       return az;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
