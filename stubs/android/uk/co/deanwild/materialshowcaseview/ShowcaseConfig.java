// Replacement for the showcase-tips library (uk.co.deanwild.materialshowcaseview), which isn't served
// here: settings shared by a sequence's tips. Only what the app calls.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
}
