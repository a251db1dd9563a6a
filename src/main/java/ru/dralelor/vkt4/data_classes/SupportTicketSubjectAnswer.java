/*
 * Plain holder of four public mutable strings, set once by the constructor and read directly as
 * fields, with no getters, checks or copies.
 */
package ru.dralelor.vkt4.data_classes;

/**
 * One entry shown by SupportSendTicketAnswersAdapter, which displays only title_2.
 */
public class SupportTicketSubjectAnswer {

    public String id;
    public String title_2;
    public String answer;
    public String category;

    public SupportTicketSubjectAnswer(String id, String title_2, String answer, String category) {
        this.id = id;
        this.title_2 = title_2;
        this.answer = answer;
        this.category = category;
    }
}
