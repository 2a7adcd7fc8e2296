/*
 * Pairs a section heading with the list of cards shown under it; the list is stored and returned
 * by reference, so changes made through either side are shared.
 */
package com.branovio.seodang;

import java.util.ArrayList;

public class ObjectSectionModel {

    private String headTitle;
    private ArrayList<ObjectMainSmallCard> allItemsInSection;

    /**
     * Leaves both the title and the list null until the setters are called.
     */
    public ObjectSectionModel() {

    }

    public ObjectSectionModel(String headTitle, ArrayList<ObjectMainSmallCard> allItemsInSection) {
        this.headTitle = headTitle;
        this.allItemsInSection = allItemsInSection;
    }

    public String getHeadTitle() {
        return headTitle;
    }

    public void setHeadTitle(String headTitle) {
        this.headTitle = headTitle;
    }

    public ArrayList<ObjectMainSmallCard> getAllItemsInSection() {
        return allItemsInSection;
    }

    public void setAllItemsInSection(ArrayList<ObjectMainSmallCard> allItemsInSection) {
        this.allItemsInSection = allItemsInSection;
    }

}
