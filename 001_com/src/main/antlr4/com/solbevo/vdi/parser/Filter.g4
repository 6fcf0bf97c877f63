/*
 * Filter expressions for resource queries, e.g.
 *   zoneType = "standard" and (name like "pool-%" or id in (1, 2))
 * AstBuilder turns the parse tree into AstNodes; ResourceQueryAstNodeUtil turns those into a
 * ResourceQuery. Keywords (and, or, like, in) are case-insensitive; AND binds tighter than OR.
 */
grammar Filter;

@parser::members {
    {
        // A malformed filter fails with a ParseCancellationException instead of being repaired,
        // and nothing is printed to the console.
        setErrorHandler(new BailErrorStrategy());
        removeErrorListeners();
    }
}

parse
    : expr EOF
    ;

expr
    : orExpr
    ;

orExpr
    : andExpr (OR andExpr)*
    ;

andExpr
    : primary (AND primary)*
    ;

primary
    : comparison
    | LPAREN expr RPAREN
    ;

comparison
    : IDENTIFIER op value
    ;

op
    : EQ
    | NE
    | GT
    | GTE
    | LT
    | LTE
    | LIKE
    | IN
    ;

value
    : STRING
    | NUMBER
    | BOOLEAN
    | IDENTIFIER
    | listValue
    ;

listValue
    : LPAREN value (COMMA value)* RPAREN
    ;

AND        : [aA] [nN] [dD] ;
OR         : [oO] [rR] ;
LIKE       : [lL] [iI] [kK] [eE] ;
IN         : [iI] [nN] ;
BOOLEAN    : [tT] [rR] [uU] [eE] | [fF] [aA] [lL] [sS] [eE] ;

EQ         : '=' ;
NE         : '!=' ;
GTE        : '>=' ;
GT         : '>' ;
LTE        : '<=' ;
LT         : '<' ;

LPAREN     : '(' ;
RPAREN     : ')' ;
COMMA      : ',' ;

// A double-quoted string; \" stands for a quote inside it.
STRING     : '"' ( '\\' . | ~["\\] )* '"' ;
NUMBER     : '-'? [0-9]+ ( '.' [0-9]+ )? ;
IDENTIFIER : [a-zA-Z_] [a-zA-Z0-9_.\-]* ;

WS         : [ \t\r\n]+ -> skip ;

// Any other character reaches the parser as a token it cannot place, so the filter fails.
UNKNOWN    : . ;
