// The page functions that the HTML of 003_mellevex's classes calls.

// A list page's view (sorts, filters, fields, page size, list) is held by the inputs of its form
// named "view" (else its first form): "&name=value" of each, but those named in except.
function viewParams(except) {
	var f = document.forms.view || document.forms[0], q = '';
	for (var i = 0; f && i < f.elements.length; i++) {
		var e = f.elements[i];
		if (e.name && except.indexOf(e.name) < 0 && e.type != 'submit' && (!/checkbox|radio/.test(e.type) || e.checked))
			q += '&' + encodeURIComponent(e.name) + '=' + encodeURIComponent(e.value);
	}
	return q;
}

// The view with other sorts (params "&cSorts=.."), from page 1.
function redirPage_eSP(params) {
	location.href = location.pathname + '?' + (viewParams(['cSorts', 'cSort', 'cDir', 'cPage']) + params).substring(1);
}

// Page url ("<index page>?cPage=n") of the view.
function redirPage_eP(url) {
	location.href = url + viewParams(['cPage']);
}

// Opens url, which leads back to this view.
function redirPage_b(url) {
	location.href = url + '&cBack=' + encodeURIComponent(location.pathname + '?' + viewParams([]).substring(1));
}

// Opens url in the window called name, a popup reused by each call.
function IMpopupSame(url, name, features) {
	window.open(url, name, features).focus();
}

// Filter forms: a column's filter is on while one of its mode checkboxes (is / starts with / contains,
// or is / is not one of the selected values) is checked; at most one is.
var filterModes = {};

function filterCBs(colid) {
	return ['srcCB_0', 'srcCB_1', 'srcCB_2', 'selCB', 'selNOT'].map(function (n) {
		return document.getElementById('f' + colid + n);
	}).filter(Boolean);
}

// The column's search starts with the mode given (0 is, 1 starts with, 2 contains).
function registerFilterCBHandler(colid, mode) {
	filterModes[colid] = mode;
}

document.addEventListener('click', function (e) {
	var m = /^f(.+)(srcCB_\d|selCB|selNOT)$/.exec(e.target.id || '');
	if (m && m[1] in filterModes)
		toggledFilter(m[1], e.target);
});

// A mode checkbox was checked: the column's other modes are off.
function toggledFilter(colid, cb) {
	if (cb.checked)
		filterCBs(colid).forEach(function (o) { if (o != cb) o.checked = false; });
}

// The user turns to the column's search text (search true) or its list of values: switches the filter on.
function activatedFilter(colid, search) {
	var cbs = filterCBs(colid).filter(function (cb) { return /srcCB/.test(cb.id) == search; });
	if (cbs.some(function (cb) { return cb.checked; }))
		return;
	var cb = document.getElementById('f' + colid + (search ? 'srcCB_' + (filterModes[colid] || 0) : 'selCB'));
	if (cb) {
		cb.checked = true;
		toggledFilter(colid, cb);
	}
}

// The "not" checkbox of a search turns its modes' labels into the negated ones.
function toggledFilterNegation(cb) {
	cb.parentNode.className = cb.checked ? 'negatedFilterCB' : 'FilterCB';
}

// Enter in a filter's text submits the form.
function submitOnEnter(event, input) {
	if (event.keyCode == 13)
		input.form.submit();
}

// An edit form's input of a field's new value (kind e.g. "selectQE"): no page of this build reads them back.
function registerInput(colid, kind) {
}
