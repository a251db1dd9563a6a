/*
 * Plain holder for one support ticket subject answer: four public strings assigned by the
 * constructor without any null or empty checks.
 */
package ru.dralelor.vkt4.rv_adapters;

public class SupportTicketSubjectAnswer {
    public String id, title_2, answer, category;

    public SupportTicketSubjectAnswer(String id, String title_2, String answer, String category) {
        this.id = id;
        this.title_2 = title_2;
        this.answer = answer;
        this.category = category;
    }

}
