// Japedo page: lists the documented objects of an application and shows each one.
// The data files fill APP, MAP and SVG per run, e.g. MAP.r0.jp3 is the JPA class with key 3.

var longDescriptionTarget = '%longDescriptionTarget%';
var showSuperclassAttributes = '%showSuperclassAttributes%' == 'TRUE';
var showCounts = '%showCounts%' == 'TRUE';
var isPremium = 0, RUNIDS = [];
isPremiumPlaceholder;

var run;
var PREFIXES = { pus: 'pu', par: 'pa', domain: 'dd', allDomain: 'do' };
var APPINFO = { md: 'Database', de: 'Dependencies', so: 'Analysed sources' };
var DIAGRAMS = { xen: 'JPA classes', xta: 'Tables', xet: 'Tables and classes', xdo: 'Domains',
	xde: 'Domain objects', xdt: 'Tables and domain objects' };

function selectApp(ui) {
	if (false) {
	} executionsPlaceholder
}

function esc(s) {
	return s == null ? '' : String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function simpleName(qname) {
	return qname == null ? '' : qname.substring(qname.lastIndexOf('.') + 1);
}

function link(prefix, id, text) {
	if (id == null || id === '' || !MAP[run][prefix + id]) {
		return esc(text);
	}
	return '<a class="link" data-id="it-' + prefix + '-' + id + '">' + esc(text) + '</a>';
}

// a key of the form "3" or "3-<hash>" names the JPA class with key 3
function classLink(key) {
	var id = String(key).split('-')[0];
	var models = MAP[run]['jp' + id];
	return link('jp', id, models ? simpleName(models[0].na) : key);
}

function doc(docId) {
	var text = docId == null ? null : MAP[run]['ds' + docId];
	if (text == null) {
		return '';
	}
	if (longDescriptionTarget == 'PANEL') {
		return '<div class="doc">' + text + '</div>';
	}
	// the text is HTML: its entities stay as they are in the title
	return '<span class="doc" title="' + text.replace(/<[^>]*>/g, '').replace(/"/g, '&quot;') + '">' + text + '</span>';
}

function table(titles, rows) {
	if (rows.length == 0) {
		return '';
	}
	var html = '<table class="data"><tr>' + titles.map(function (t) { return '<th>' + t + '</th>'; }).join('') + '</tr>';
	rows.forEach(function (r) {
		html += '<tr' + (r.css ? ' class="' + r.css + '"' : '') + '>' + r.cells.map(function (c) {
			return '<td>' + (c == null ? '' : c) + '</td>';
		}).join('') + '</tr>';
	});
	return html + '</table>';
}

function diagram(key) {
	var svg = SVG[run] ? SVG[run][key] : null;
	return svg ? '<h3>Diagram</h3><div class="diagram">' + svg + '</div>' : '';
}

function keys(prefix) {
	return Object.keys(MAP[run] || {}).filter(function (k) {
		return k.substring(0, 2) == prefix && /^\d+$/.test(k.substring(2));
	});
}

function fillList(listId, prefix, items) {
	var ul = document.getElementById('l-' + listId);
	items.sort(function (a, b) { return a.label.localeCompare(b.label); });
	ul.innerHTML = items.map(function (i) {
		return '<li><a class="link" data-id="it-' + prefix + '-' + i.id + '">' + esc(i.label) + '</a></li>';
	}).join('');
	var count = document.getElementById(listId + 'Count');
	if (count) {
		count.innerHTML = showCounts ? '(' + items.length + ')' : '';
	}
}

function init() {
	run = MAP[currentRun] ? currentRun : Object.keys(APP)[0];
	var app = APP[run];
	if (!app) {
		document.getElementById('content').innerHTML = 'No application data found.';
		return;
	}
	document.getElementById('appName').innerHTML = esc(app.name);
	var info = esc(app.da) + (app['do'] ? '<p>' + esc(app['do']) + '</p>' : '');
	if (app.db && app.db.md) {
		info += '<br><a class="link" data-id="it-app-md">' + APPINFO.md + '</a>';
	}
	['de', 'so'].filter(function (k) { return app[k] && app[k].length > 0; }).forEach(function (k) {
		info += '<br><a class="link" data-id="it-app-' + k + '">' + APPINFO[k] + '</a>';
	});
	document.getElementById('appInfo').innerHTML = info;

	['ENTITY', 'EMBEDDABLE', 'MAPPEDSUPERCLASS', 'ENUM'].forEach(function (type) {
		fillList(type, 'jp', keys('jp').filter(function (k) { return MAP[run][k][0].ty == type; }).map(function (k) {
			return { id: k.substring(2), label: simpleName(MAP[run][k][0].na) };
		}));
	});
	fillList('Table', 'db', keys('db').filter(function (k) { return MAP[run][k].ty == 'Table'; }).map(function (k) {
		return { id: k.substring(2), label: MAP[run][k].na };
	}));
	fillList('View', 'db', keys('db').filter(function (k) { return MAP[run][k].ty != 'Table'; }).map(function (k) {
		return { id: k.substring(2), label: MAP[run][k].na };
	}));
	['ge', 'se'].forEach(function (prefix) {
		fillList(prefix, prefix, keys(prefix).map(function (k) { return { id: k.substring(2), label: MAP[run][k].na }; }));
	});
	document.getElementById('l-x').innerHTML = Object.keys(SVG[run] || {}).filter(function (k) {
		return k.charAt(0) == 'x';
	}).map(function (k) {
		return '<li><a class="link" data-id="it-x-' + k + '">' + (DIAGRAMS[k] || k) + '</a></li>';
	}).join('');
	['pu', 'pa'].forEach(function (prefix) {
		var count = document.getElementById(prefix == 'pu' ? 'puCount' : 'partCount');
		if (count && showCounts) {
			count.innerHTML = '(' + keys(prefix).length + ')';
		}
	});
	document.getElementById('content').innerHTML = '';
	if (SVG[run] && SVG[run].xen) {
		show('x', 'xen');
	}
}

function showIndex(prefix) {
	var html = '<ul>' + keys(prefix).map(function (k) {
		var obj = MAP[run][k];
		var label = Array.isArray(obj) ? obj[0].na : (obj.na || obj.tn || k);
		return '<li>' + link(prefix, k.substring(2), label) + '</li>';
	}).join('') + '</ul>';
	document.getElementById('content').innerHTML = html;
}

function show(prefix, id) {
	var html;
	if (prefix == 'x') {
		html = '<h2>' + (DIAGRAMS[id] || id) + '</h2><div class="diagram">' + SVG[run][id] + '</div>';
	} else if (prefix == 'jp') {
		html = MAP[run]['jp' + id].map(function (model) { return showClass(model, id); }).join('<hr>');
	} else if (prefix == 'db') {
		html = showTable(MAP[run]['db' + id], id);
	} else if (prefix == 'se') {
		html = showSequence(MAP[run]['se' + id]);
	} else if (prefix == 'ge') {
		html = showGenerator(MAP[run]['ge' + id]);
	} else if (prefix == 'app') {
		html = showAppInfo(id);
	} else {
		html = '<h2>' + esc(prefix + id) + '</h2><pre>' + esc(JSON.stringify(MAP[run][prefix + id], null, 2)) + '</pre>';
	}
	document.getElementById('content').innerHTML = html;
	window.scrollTo(0, 0);
}

function typeText(ty) {
	if (!ty) {
		return '';
	}
	var text = ty.ty ? esc(ty.ty) : '';
	if (ty.id) {
		text = classLink(ty.id);
	}
	if (ty.kty || ty.kid) {
		text += ' key: ' + (ty.kid ? classLink(ty.kid) : esc(ty.kty));
	}
	if (ty.vty || ty.vid) {
		text += ' &lt;' + (ty.vid ? classLink(ty.vid) : esc(ty.vty)) + '&gt;';
	}
	return text;
}

// a column's table has its name, or the id of a documented table
function tableName(name, id) {
	return name || (MAP[run]['db' + id] ? MAP[run]['db' + id].na : null);
}

function columnText(co) {
	return (co || []).map(function (c) {
		var tn = tableName(c.tn, c.ti), rn = tableName(c.rn, c.ri);
		var text = (c.ty ? esc(c.ty) + ': ' : '') + (tn ? link('db', c.ti, tn) + '.' : '') + esc(c.cn);
		if (rn || c.rc) {
			text += ' &rarr; ' + (rn ? link('db', c.ri, rn) + '.' : '') + esc(c.rc);
		}
		return text;
	}).join('<br>');
}

function propertyText(pp) {
	if (!pp) {
		return '';
	}
	var p = [];
	// only id attributes have a generation type, CODE where the application sets the id
	if (pp.ii || pp.ge) p.push('Id');
	if (pp.iv) p.push('Version');
	if (pp.ge && pp.ge != 'CODE') p.push('generated: ' + esc(pp.ge) + (pp.gi ? ' (' + link('ge', pp.gi, MAP[run]['ge' + pp.gi] ? MAP[run]['ge' + pp.gi].na : pp.gi) + ')' : ''));
	if (pp.rt) p.push('relation ' + esc(pp.rt));
	if (pp.ma) p.push('mapped by ' + esc(pp.ma));
	if (pp.fe) p.push('fetch ' + esc(pp.fe));
	if (pp.ca && pp.ca != 'NONE') p.push('cascade ' + esc(pp.ca));
	if (pp.et) p.push('enum ' + esc(pp.et));
	if (pp.tt) p.push('temporal ' + esc(pp.tt));
	if (pp.di) p.push('discriminator values ' + esc(pp.di));
	if (pp.no) p.push('not optional');
	return p.join(', ');
}

function showClass(model, id) {
	var html = '<h2>' + esc(simpleName(model.na)) + '</h2><p>' + esc(model.na) + ' (' + esc(model.ty) + ')</p>';
	if (model.di) {
		html += '<p>Discriminator value: ' + esc(model.di) + '</p>';
	}
	html += doc(model['do']);
	var tables = Object.keys(model.ta || {});
	if (tables.length > 0) {
		html += '<p>Tables: ' + tables.map(function (t) { return link('db', model.ta[t], t); }).join(', ') + '</p>';
	}
	if (model.hi && model.hi.length > 1) {
		html += '<p>Hierarchy: ' + model.hi.map(classLink).join(' &rarr; ') + '</p>';
	}
	if (model.ow && model.ow.length > 0) {
		html += '<p>Used by: ' + model.ow.map(classLink).join(', ') + '</p>';
	}
	var rows = (model.at || []).filter(function (a) { return showSuperclassAttributes || !a.su; }).map(function (a) {
		var name = new Array((a.de || 0) + 1).join('&nbsp;&nbsp;&nbsp;') + esc(a.na);
		if (model.ty == 'ENUM') {
			return { cells: [name, a.or, doc(a['do'])] };
		}
		return { css: a.su ? 'inherited' : null, cells: [name, typeText(a.ty), columnText(a.co), propertyText(a.pp), doc(a['do'])] };
	});
	html += model.ty == 'ENUM' ? table(['Value', 'Ordinal', 'Description'], rows)
		: table(['Attribute', 'Type', 'Columns', 'Properties', 'Description'], rows);
	return html + diagram('pjp' + id);
}

function showTable(t, id) {
	var html = '<h2>' + esc(t.na) + '</h2><p>' + esc(t.la || t.ty) + '</p>';
	if (t.re) {
		html += '<p class="doc">' + esc(t.re) + '</p>';
	}
	var ents = (t.me || []).concat(t.ae || []);
	if (ents.length > 0) {
		html += '<p>Entities: ' + ents.map(classLink).join(', ') + '</p>';
	}
	html += '<h3>Columns</h3>' + table(['Name', 'Type', 'Size', 'Nullable', 'Key', 'Default', 'Remark'], (t.co || []).map(function (c) {
		var key = [c.pk ? 'PK' : '', c.fk ? 'FK' : '', c.un ? 'unique' : ''].filter(String).join(' ');
		return { cells: [esc(c.na), esc(c.ct), c.si, c.nu ? 'yes' : 'no', key, esc(c.dv), esc(c.re)] };
	}));
	if (t['in'] && t['in'].length > 0) {
		html += '<h3>Indexes</h3>' + table(['Name', 'Columns', 'Unique'], t['in'].map(function (i) {
			return { cells: [esc(i.na), esc(i.cs), i.un ? 'yes' : 'no'] };
		}));
	}
	if (t.fk && t.fk.length > 0) {
		html += '<h3>Constraints</h3>' + table(['Name', 'Type', 'Column', 'Referenced table', 'Referenced column', 'Delete rule', 'Update rule'],
			t.fk.map(function (c) {
				return { cells: [esc(c.na), esc(c.ty), esc(c.co), link('db', c.pi, c.pt), esc(c.pc), esc(c.dr), esc(c.ur)] };
			}));
	}
	if (t.gi && t.gi.length > 0) {
		html += '<p>Id generators: ' + t.gi.map(function (g) { return link('ge', g, MAP[run]['ge' + g] ? MAP[run]['ge' + g].na : g); }).join(', ') + '</p>';
	}
	if (t.pi) {
		html += '<p>' + link('pa', t.pi, 'Partitioning') + '</p>';
	}
	return html + diagram('adb' + id);
}

function showAppInfo(key) {
	var app = APP[run], rows = [];
	if (key == 'md') {
		var md = app.db.md;
		rows = [['Catalog', md.ca], ['Schema', md.sc], ['Url', md.ur], ['User', md.us], ['Name', md.pn], ['Version', md.pv],
			['Driver', md.dn], ['Driver version', md.dv], ['Max concurrent connections', md.mc || null]]
			.filter(function (r) { return r[1] != null; });
	} else {
		app[key].forEach(function (d) {
			// a dependency has a name, its origin and a manifest; a source is a manifest itself
			var ma = key == 'de' ? d.ma : d;
			rows.push(key == 'de' ? [d.na, 'Origin', d.or] : [d.so, d.na ? 'Manifest source' : '', d.na]);
			if (key == 'de' && ma) {
				rows.push(['', 'Manifest source', ma.na]);
			}
			Object.keys(ma && ma.att || {}).forEach(function (k) { rows.push(['', k, ma.att[k]]); });
		});
	}
	var titles = key == 'md' ? ['Property', 'Value'] : [key == 'de' ? 'Dependency' : 'Source', 'Data', 'Value'];
	return '<h2>' + APPINFO[key] + '</h2>' + table(titles, rows.map(function (r) { return { cells: r.map(esc) }; }));
}

function showSequence(s) {
	var html = '<h2>' + esc(s.na) + '</h2>' + table(['Start', 'Minimum', 'Maximum', 'Increment'],
		[{ cells: [s.st, s.mi, s.ma, s['in']] }]);
	if (s.gi && s.gi.length > 0) {
		html += '<p>Id generators: ' + s.gi.map(function (g) { return link('ge', g, MAP[run]['ge' + g] ? MAP[run]['ge' + g].na : g); }).join(', ') + '</p>';
	}
	return html;
}

function showGenerator(g) {
	var rows = [['Type', esc(g.ty)], ['Allocation size', g.ad], ['Initial value', g.iv],
		['Sequence', g.sn ? link('se', g.si, g.sn) : null], ['Table', g.ta ? link('db', g.ti, g.ta) : null],
		['Primary key column', esc(g.cn)], ['Primary key value', esc(g.cv)], ['Value column', esc(g.vc)],
		['Entities', (g.en || []).map(classLink).join(', ')]];
	return '<h2>' + esc(g.na) + '</h2>' + table(['Property', 'Value'], rows.filter(function (r) {
		return r[1] != null && r[1] !== '';
	}).map(function (r) { return { cells: r }; }));
}

document.addEventListener('click', function (event) {
	var target = event.target.closest('[data-id^="it-"]');
	if (target) {
		var parts = target.getAttribute('data-id').split('-');
		var prefix = parts[1] == 'en' ? 'jp' : parts[1];
		var id = parts.slice(2).join('-');
		if (prefix == 'x' || prefix == 'app' || MAP[run][prefix + id]) {
			show(prefix, id);
		}
		return;
	}
	target = event.target.closest('.pertypes');
	if (target) {
		var list = target.parentNode.querySelector('ul');
		if (list) {
			list.style.display = list.style.display == 'none' ? '' : 'none';
		} else {
			showIndex(PREFIXES[target.id.substring(2)]);
		}
		return;
	}
	target = event.target.closest('#menubar li li div');
	if (target) {
		var name = target.textContent;
		selectApp({ item: { text: function () { return name; } } });
	}
});

document.addEventListener('change', function (event) {
	if (event.target.name == 'showLoDescr') {
		longDescriptionTarget = event.target.value;
	} else if (event.target.id == 'showSuper') {
		showSuperclassAttributes = event.target.checked;
	} else if (event.target.id == 'showCounts') {
		showCounts = event.target.checked;
	}
	init();
});

document.addEventListener('DOMContentLoaded', init);
