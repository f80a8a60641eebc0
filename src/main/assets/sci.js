// Scrolls the page to the element with this id, or else to the first anchor with this name.
function scrollToElement(id) {
    var e = document.getElementById(id) || document.getElementsByName(id)[0];
    if (e) e.scrollIntoView();
}
